/*
 * Lets the user pick one document from external storage. onCreate builds an allowed-extension list
 * from five intent flags, then walks the whole external storage tree with searchFiles on a worker
 * thread. It shows the matches newest first, or a not-found message when there are none.
 * setSelectFile asks for confirmation and returns the chosen path to the caller as the activity
 * result.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.adapter.FileListAdapter;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class FileListActivity  extends AppCompatActivity{
    public static final int FILE_LIST_CODE = 500;
    // 表示対象の拡張子リスト
    private List<String> mExtensionList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_list);
        final ListView listView = (ListView) findViewById(R.id.file_list);
        //trueの種類の拡張子を表示対象にする
        boolean enableChatWord = getIntent().getBooleanExtra("flg_chat_word",true);
        boolean enableChatExcel = getIntent().getBooleanExtra("flg_chat_excel",true);
        boolean enableChatPowerpoint = getIntent().getBooleanExtra("flg_chat_powerpoint",true);
        boolean enableChatText = getIntent().getBooleanExtra("flg_chat_text",true);
        boolean enableChatPdf = getIntent().getBooleanExtra("flg_chat_pdf",true);
        // Each flag defaults to true, so an omitted flag still allows that type. If all five flags
        // are false the list is empty and no file can match.
        if(enableChatWord){
            mExtensionList.add(".doc");
            mExtensionList.add(".docx");
        }
        if(enableChatExcel){
            mExtensionList.add(".xls");
            mExtensionList.add(".xlsx");
        }
        if(enableChatPowerpoint){
            mExtensionList.add(".ppt");
            mExtensionList.add(".pptx");
        }
        if(enableChatText){
            mExtensionList.add(".txt");
        }
        if(enableChatPdf){
            mExtensionList.add(".pdf");
        }
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.get_file_progress_message));
        progressDialog.setCancelable(false);
        // setCancelable(false) blocks back and outside taps, so this button is the only way to
        // leave during the search; it closes the dialog and the screen.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> fileList = new ArrayList<>();
                // The walk starts at the root path of external storage and includes every
                // subdirectory.
                fileList.addAll(searchFiles(Environment.getExternalStorageDirectory().getPath()));
                if(!fileList.isEmpty()){
                    final FileListAdapter adapter = new FileListAdapter(FileListActivity.this, fileList);
                    // The comparator swaps the arguments to sort newest first: times 100 and 200
                    // give 200.compareTo(100) = 1, so the file modified at 200 comes first.
                    adapter.sort(new Comparator<File>() {
                        @Override
                        public int compare(File object1, File object2) {
                            Long object1_lastModified = object1.lastModified();
                            Long object2_lastModified = object2.lastModified();
                            return object2_lastModified.compareTo(object1_lastModified);
                        }
                    });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(adapter);
                            progressDialog.dismiss();
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With no matches, the list is hidden and the not-found message takes
                            // its place.
                            listView.setVisibility(View.GONE);
                            findViewById(R.id.notFoundMessage).setVisibility(View.VISIBLE);
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }


    /*
    ファイルを再帰的検索
    @param  dir_path ディレクトリ名(フルパス絶対パス)
    @return 検索したファイル一覧
    */
    public ArrayList<File> searchFiles(String dir_path) {

        File dir = new File(dir_path);
        ArrayList<File> find_files = new ArrayList<>();
        // listFiles returns null for a path it cannot list, and the method then returns an empty
        // list.
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // ファイルであるか
                if (file.isFile()) {
                    String fileName = file.getName().toLowerCase();
                    // Files above 10 MiB are skipped.
                    if(file.length() <= Constant.FILE_TYPE.MAX_FILE_SIZE){
                        int extention = fileName.lastIndexOf(".");
                        // Requiring a dot after position 0 skips names with no dot and names whose
                        // only dot leads, such as ".pdf". For "Report.Final.PDF" the lowercased
                        // suffix ".pdf" is checked.
                        if(extention > 0){
                            String fileExtention = fileName.substring(extention).toLowerCase();
                            if(mExtensionList.contains(fileExtention)) find_files.add(file);
                        }
                    }
                    // ファイル以外は再帰的に検索
                } else {
                    // Only the exact top-level Android directory under external storage is
                    // skipped; folders named Android elsewhere are still searched.
                    if(!(Environment.getExternalStorageDirectory().getPath() + "/Android").equals(file.getPath())){
                        find_files.addAll(searchFiles(file.getPath()));
                    }
                }
            }
        }
        return find_files;
    }

    /**
     * ファイルを選択する
     * @param file 選択したファイル
     */
    public void setSelectFile(final File file){
        // アラートダイアログを生成
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_file);
        builder.setMessage(getString(R.string.confirm_send_file,file.getName()));
        builder.setPositiveButton(R.string.dialog_confirm_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                List<String> pathList = new ArrayList<String>();
                pathList.add(file.getPath());
                // The cast holds because pathList was created as an ArrayList. The result always
                // carries a one-element path list under "data".
                intent.putStringArrayListExtra("data", (ArrayList<String>) pathList);
                // RESULT_OK followed by finish returns the intent to the activity that started
                // this screen for a result.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // アラートダイアログを表示
        builder.create().show();
    }
}
