/*
 * Shows one row per File, with an icon chosen from the file's extension and a shortened path;
 * tapping a row passes that File to the hosting activity's setSelectFile. getView inflates a fresh
 * row for each position and fills it through ViewHolder, so the context given to the constructor
 * must be a FileListActivity for clicks to work.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.File;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.activity.FileListActivity;

/**
 * ファイル一覧用Adapter
 */
public class FileListAdapter extends ArrayAdapter<File> {
    private Context mContext;
    private LayoutInflater inflater;

    /**
     * コンストラクタ
     *
     * @param context     コンテキスト
     * @param fileList ファイル一覧
     */
    public FileListAdapter(Context context, List<File> fileList) {
        // Resource id 0 is passed because getView always inflates its own layout and never uses
        // ArrayAdapter's default row.
        super(context, 0, fileList);
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.file_list_item, parent, false);
        final File file = getItem(position);
        // A null item leaves the inflated row unfilled and with no click listener.
        if (file != null) {
            // アイテムのコンポーネントを取得
            ViewHolder holder = new ViewHolder(view);

            final String fileName = file.getName();
            // Builds the drawable name from the lowercased extension plus "_48", so "Report.PDF"
            // gives "pdf_48"; with no dot, lastIndexOf returns -1 and the whole name is used.
            String imgName = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase() + "_48";
            // getIdentifier returns 0 when no drawable of that name exists in the package.
            int resId = mContext.getResources().getIdentifier(imgName, "drawable", mContext.getPackageName());
            holder.itemIcon.setImageResource(resId);

            String filePath = file.getPath();
            // The path is split at the first "0" and the part after it is kept, so everything up to
            // the first "0" is dropped. For example, "/storage/emulated/0/Download/a.txt" shows as
            // "/Download/a.txt". A path with no "0" is shown whole.
            String[] filePathParts = filePath.split("0", 2);
            if (filePathParts.length > 1) {
                holder.filePath.setText(filePathParts[1]);
            } else {
                holder.filePath.setText(file.getPath());
            }

            // The listener captures this row's File, so each row reports its own file.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FileListActivity) mContext).setSelectFile(file);
                }
            });
        }
        return view;
    }

    /**
     * Holds the icon and path views of one row, bound from the inflated view by ButterKnife in the
     * constructor.
     */
    static class ViewHolder {
        @Bind(R.id.item_icon) ImageView itemIcon;
        @Bind(R.id.file_path) TextView filePath;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
