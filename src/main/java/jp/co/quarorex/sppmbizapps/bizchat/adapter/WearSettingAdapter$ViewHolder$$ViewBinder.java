/*
 * Binds the two views of a WearSettingAdapter row holder. bind finds the message text and the
 * delete button by ID, failing if either view is absent, and casts each into its holder field.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class WearSettingAdapter$ViewHolder$$ViewBinder<T extends WearSettingAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.message, "field 'message'");
    target.message = finder.castView(view, R.id.message, "field 'message'");
    view = finder.findRequiredView(source, R.id.delete_reply_message, "field 'delBtn'");
    target.delBtn = finder.castView(view, R.id.delete_reply_message, "field 'delBtn'");
  }

  /**
   * Clears both references so the holder no longer points at the row's views.
   */
  @Override public void unbind(T target) {
    target.message = null;
    target.delBtn = null;
  }
}
