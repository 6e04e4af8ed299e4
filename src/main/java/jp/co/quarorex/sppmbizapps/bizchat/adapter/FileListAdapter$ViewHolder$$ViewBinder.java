/*
 * Binds the two views of one file row into a FileListAdapter.ViewHolder: bind looks up item_icon
 * and file_path in the source and casts each into its field, and unbind nulls both so the holder
 * lets go of the row.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class FileListAdapter$ViewHolder$$ViewBinder<T extends FileListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, and the quoted field text names the field in
    // that error.
    view = finder.findRequiredView(source, R.id.item_icon, "field 'itemIcon'");
    target.itemIcon = finder.castView(view, R.id.item_icon, "field 'itemIcon'");
    view = finder.findRequiredView(source, R.id.file_path, "field 'filePath'");
    target.filePath = finder.castView(view, R.id.file_path, "field 'filePath'");
  }

  @Override public void unbind(T target) {
    target.itemIcon = null;
    target.filePath = null;
  }
}
