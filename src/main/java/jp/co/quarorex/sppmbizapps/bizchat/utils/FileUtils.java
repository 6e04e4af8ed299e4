/*
 * Reads, writes, copies and deletes files in two places: the save directory named by
 * Constant.BIZCHAT_FILE_SAVE_PATH, and the app's private files directory reached through
 * Context.getFileStreamPath. Each method that takes a PostResult first checks isResultOK and
 * passes failures to ResultUtils.resultInvalidErrorProcess. It then writes the result text either
 * Base64-decoded or as raw bytes. The download methods run PostGetCmtFileLoader on a worker
 * thread, save its result through fileSaveStorage or fileSavePrivateDecode, and report through
 * CallBack while the calling thread waits in join. Paths built under the save directory pass
 * isInSaveDir before anything is written.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.FileInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetCmtFileLoader;

/**
 * ファイル操作関連
 *
 */
public class FileUtils {

    /**
     * BizChatのプロバイダーのURI
     */
    private static final String FILE_PROVIDER = "jp.co.quarorex.sppmbizapps.bizchat.fileprovider";

    /**
     * Called on the download worker thread, before downloadFile or downloadFilePrivate returns to
     * its caller. It is skipped entirely when the server result is "[]". From downloadFile it gets
     * false with a null path when fileSaveStorage returns null or an empty string.
     */
    public interface CallBack {
        void downloadFileCallback(boolean isResult,String filePath);
    }
	
	/**
	 * ファイルのコピー
	 * @param fromPath コピー元ファイル名（フルパス）
	 * @param toPath コピー先ファイル名（フルパス）
	 */
    public static void copy(String fromPath, String toPath) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            // FileNotFoundException is caught separately only to print it, so a missing source or
            // an unwritable destination leaves the method silently without copying.
            inChannel = new FileInputStream(fromPath).getChannel();
            // FileOutputStream truncates an existing destination, so the copy replaces rather than
            // appends.
            outChannel = new FileOutputStream(toPath).getChannel();
            // Copies starting at position 0 of the destination, asking for as many bytes as the
            // source holds at this moment.
            outChannel.transferFrom(inChannel, 0, inChannel.size());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ファイル保存
     * @param fromPath 保存ファイル名
     * @param base64String Base64エンコードデータ
     */
    public static void saveFile(String fromPath,String base64String) {
        // Creates the whole directory chain on first use so the FileOutputStream below has a
        // parent to write into.
        File file= new File(Constant.BIZCHAT_FILE_SAVE_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The name is appended to the directory path by plain string concatenation, exactly as
        // given.
        File target = new File(Constant.BIZCHAT_FILE_SAVE_PATH+fromPath);
        // A name that resolves outside the save directory makes the method return without writing
        // anything.
        if (!isInSaveDir(target)) {
            return;
        }
        FileOutputStream outputStream = null;
        try {

            try {
                outputStream = new FileOutputStream(target);
                // String.valueOf turns a null argument into the text "null", which is then decoded
                // as Base64 rather than raising an exception.
                byte[] decoding = Base64.decode(String.valueOf(base64String), Base64.DEFAULT);
                outputStream.write(decoding);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ダウンロードチェック
     * @param commentInfo コメント表示情報
     * @param context コンテキスト
     */
    public static void checkFileAndDownload(CommentInfo commentInfo,Context context){
        //ファイルVIEWの準備
        if(commentInfo.getFile_info() != null){
            // Skips any download when the file is already present under its stripped name.
            // Otherwise fileSaveStorage would store a second copy with a "(1)" suffix.
            FileInfo fileInfo = commentInfo.getFile_info();
            //ファイル存在チェック
            // fileSaveStorage saves it without its "<commentId>_bizchat_" prefix, under that name.
            File file = new File(Constant.BIZCHAT_FILE_SAVE_PATH+fileInfo.getName().replaceFirst(".*?_bizchat_", ""));
            if(!file.exists()){
                // downloadFile joins its worker thread, so this call blocks until the fetch and
                // save finish; no callback is passed.
                downloadFile(fileInfo.getName(),commentInfo.getTalk_id(),commentInfo.getId(),context,null);
            }
        }
    }

    /**
     * ファイルダウンロード
     * @param fileName ファイル名
     * @param talk_id トークルーム番号
     * @param comment_id コメント番号
     * @param context コンテキスト
     */
    public static boolean downloadFile(final String fileName,final String talk_id,final String comment_id
                                    ,final Context context,final CallBack callBack){
        // The network load runs on this separate thread, but the join below makes the whole method
        // synchronous for its caller.
        Thread thread = new Thread() {
            public void run() {
                //コメント添付ファイルダウンロード
                PostGetCmtFileLoader loader = new PostGetCmtFileLoader(context,talk_id, comment_id, null);
                PostResult postResult = loader.loadInBackground();
                // A result of exactly "[]" is treated as no file: nothing is saved and the
                // callback is not called.
                if (!"[]".equals(postResult.getResult())) {
                    //保存
                    String path = FileUtils.fileSaveStorage(context, fileName, postResult);
                    //保存結果の通知
                    if(callBack != null){
                        if(TextUtils.isEmpty(path)){
                            callBack.downloadFileCallback(false,path);
                        }else{
                            callBack.downloadFileCallback(true,path);
                        }
                    }
                }
            }
        };
        thread.start();
        //スレッド実行待ち合わせ
        try {
            // Blocks the calling thread until the worker finishes. If the wait is interrupted, the
            // method returns while the worker keeps running.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The return value is true in every case and carries no download or save outcome; use the
        // callback for that.
        return true;
    }

    /**
     * ファイルダウンロード_プライベート領域へ保存する場合
     * @param fileName ファイル名
     * @param talk_id トークルーム番号
     * @param comment_id コメント番号
     * @param context コンテキスト
     */
    public static boolean downloadFilePrivate(final String fileName,final String talk_id,final String comment_id
            ,final Context context,final CallBack callBack){
        // Same thread-and-join pattern as downloadFile, but the file goes to the private files
        // directory.
        Thread thread = new Thread() {
            public void run() {
                //コメント添付ファイルダウンロード
                PostGetCmtFileLoader loader = new PostGetCmtFileLoader(context,talk_id, comment_id, null);
                PostResult postResult = loader.loadInBackground();
                // On "[]" the callback is never invoked, so a caller waiting on it gets no
                // notification.
                if (!"[]".equals(postResult.getResult())) {
                    //保存
                    boolean isResult = FileUtils.fileSavePrivateDecode(context, fileName, postResult);

                    //保存結果の通知
                    if(callBack != null){
                        // The path is always null, so the callback receives only the success flag
                        // and never a file path.
                        callBack.downloadFileCallback(isResult,null);
                    }
                }
            }
        };
        thread.start();
        //スレッド実行待ち合わせ
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Always true, whatever the load or save produced.
        return true;
    }


    /**
     * ファイルの存在判定
     * @param fileName 存在判定対象ファイル名
     * @param context
     * @return true:対象ファイル存在 / false:対象ファイル不在
     */
    public static boolean isExist(String fileName, Context context) {

        // getFileStreamPath resolves the name inside the app's private files directory. On Android
        // it rejects names containing a path separator with IllegalArgumentException.
        File file = context.getFileStreamPath(fileName);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * ディレクトリ内のファイルとディレクトリの削除
     * @param dir
     */
    public static boolean deleteDir(File dir){
        // Only one level is cleared. A child directory that still has contents fails its delete,
        // and the results of the child deletes are ignored.
        if(dir.isDirectory()){
            String[] chList=dir.list();
            for(int i=0; i<chList.length; i++){
                File f = new File(dir, chList[i]);
                f.delete();
            }
        }
        // The result reflects only the final delete. For a plain file, dir itself is deleted
        // directly.
        return dir.delete();
    }

    /**
     *  ファイル保存
     *
     * @param context コンテキスト
     * @param fileName ファイル名
     * @param postResult サーバーへの要求出力
     * @return 保存先ファイル名（結果異常時はnull）
     */
    public static String fileSaveStorage(Context context,String fileName, PostResult postResult) {

        String file_path;
        //合格チェック
        if (!postResult.isResultOK(context)) {
            ResultUtils.resultInvalidErrorProcess(context, postResult);
            // A failed result check returns null, which downloadFile reports to its callback as
            // false.
            file_path = null;
        } else {

            File file= new File(Constant.BIZCHAT_FILE_SAVE_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }

            // Everything before the first "_bizchat_" marker is dropped, so "12_bizchat_photo.jpg"
            // becomes "photo.jpg"; a later marker is part of the name. A name without the marker
            // is kept as it is.
            String tokens[] = fileName.split("_bizchat_", 2);

            if (tokens.length > 1) {
                fileName = tokens[1];
            }

            //重複ファイル処理
            File checkFile = new File(Constant.BIZCHAT_FILE_SAVE_PATH + fileName);

            int postFix = 1;
            while (checkFile.exists()) {

                StringBuilder stringBuilder = new StringBuilder(fileName);
                int dotPos = fileName.lastIndexOf(".");

                if (dotPos >= 0) {
                    stringBuilder.insert(dotPos, "(" + postFix + ")");
                } else {
                    // A name without a dot gets the counter appended, so "memo" becomes "memo(1)".
                    // A leading dot such as ".cfg" gives "(1).cfg".
                    stringBuilder.append("(" + postFix + ")");
                }

                String newFileName = new String(stringBuilder);
                checkFile = new File(Constant.BIZCHAT_FILE_SAVE_PATH + newFileName);
                postFix++;
            }

            // Checked after the duplicate search so that the name actually used is the one
            // validated; names escaping the directory yield null.
            if (!isInSaveDir(checkFile)) {
                return null;
            }
            FileOutputStream outputStream = null;
            try {

                try {
                    outputStream = new FileOutputStream(checkFile);
                    // The server result is Base64 text; only the decoded bytes are stored.
                    byte[] decoding = Base64.decode(String.valueOf(postResult.getResult()), Base64.DEFAULT);
                    outputStream.write(decoding);
                    outputStream.flush();

                    // Asks the media scanner to index the new file with image and video MIME
                    // types, so gallery apps can see it.
                    MediaScannerConnection.scanFile(context, new String[]{checkFile.getPath()}, new String[]{"image/*", "video/*"}, null);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Returns just the file name, with no directory. An IOException during the write is
            // only printed, so the name is returned even then.
            file_path = checkFile.getName();
        }

        return file_path;
    }

    /**
     * プライベート領域へのファイル保存
     *
     * @param context コンテキスト
     * @param fileName ファイル名
     * @param postResult サーバーへの要求出力
     * @return ファイル保存処理結果
     */
    public static synchronized boolean fileSavePrivate(Context context,String fileName, PostResult postResult) {

        // Being synchronized, concurrent calls take turns on the FileUtils class lock.
        boolean boolResult;
        //合格チェック
        if (!postResult.isResultOK(context)) {
            ResultUtils.resultInvalidErrorProcess(context, postResult);
            boolResult=false;
        } else {
            File file = context.getFileStreamPath(fileName);
            // An existing non-empty file is left untouched and the method still reports true. Only
            // a missing or zero-length file is written.
            if (!file.exists() || file.length() == 0) {

                FileOutputStream outputStream = null;
                try {

                    try {
                        outputStream = new FileOutputStream(file);
                        // Stores the result text as raw bytes in the platform default charset,
                        // without Base64 decoding.
                        outputStream.write(postResult.getResult().getBytes());
                        outputStream.flush();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // True here means the result check passed, not that a write happened or succeeded.
            boolResult=true;
        }

        return boolResult;
    }

    /**
     * プライベート領域へのファイル保存(Base64デコード)
     *
     * @param context コンテキスト
     * @param fileName ファイル名
     * @param postResult サーバーへの要求出力
     * @return ファイル保存処理結果
     */
    public static boolean fileSavePrivateDecode(Context context,String fileName, PostResult postResult) {

        boolean boolResult;
        //合格チェック
        if (!postResult.isResultOK(context)) {
            ResultUtils.resultInvalidErrorProcess(context, postResult);
            boolResult=false;
        } else {
            // Same rule as fileSavePrivate: write only when the file is missing or empty, without
            // synchronization.
            File file = context.getFileStreamPath(fileName);
            if (!file.exists() || file.length() == 0) {

                FileOutputStream outputStream = null;
                try {

                    try {
                        outputStream = new FileOutputStream(file);
                        // Unlike fileSavePrivate, the payload is Base64-decoded before writing, so
                        // binary attachments are stored as their original bytes.
                        byte[] decoding = Base64.decode(String.valueOf(postResult.getResult()), Base64.DEFAULT);
                        outputStream.write(decoding);
                        outputStream.flush();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Set after the check passes even if the write threw or was skipped because the file
            // already had content.
            boolResult=true;
        }

        return boolResult;
    }

    /**
     * プライベート領域へのファイル保存(上書き)
     *
     * @param context コンテキスト
     * @param fileName ファイル名
     * @param postResult サーバーへの要求出力
     * @return ファイル保存処理結果
     */
    public static boolean fileOverWritePrivate(Context context, String fileName, PostResult postResult) {

        boolean boolResult;
        // 合格チェック
        if (!postResult.isResultOK(context)) {
            ResultUtils.resultInvalidErrorProcess(context, postResult);
            boolResult = false;
        } else {
            // Replaces whatever is stored under this name, unlike fileSavePrivate, which keeps a
            // non-empty existing file.
            File file = context.getFileStreamPath(fileName);
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream outputStream = null;
            try {

                try {
                    outputStream = new FileOutputStream(file);
                    // Raw text bytes in the platform default charset, as in fileSavePrivate.
                    outputStream.write(postResult.getResult().getBytes());
                    outputStream.flush();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            boolResult = true;
        }

        return boolResult;
    }

    /**
     * Builds a content URI through the app's FileProvider authority. FileProvider throws
     * IllegalArgumentException for a file outside the roots configured for that provider.
     */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER, file);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. With base
     * "/a/b", "/a/b/x" passes, while "/a/bc/x" and "/a/b" itself fail, because the prefix tested
     * is "/a/b/". Any IOException counts as outside.
     */
    private static boolean isInSaveDir(File target) {
        try {
            String base = new File(Constant.BIZCHAT_FILE_SAVE_PATH).getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
