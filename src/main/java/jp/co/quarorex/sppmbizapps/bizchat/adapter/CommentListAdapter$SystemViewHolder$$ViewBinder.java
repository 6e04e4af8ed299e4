/*
 * Binds the two text views of a CommentListAdapter.SystemViewHolder, message and time, from a
 * system-message row by id, and clears them again in unbind.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class CommentListAdapter$SystemViewHolder$$ViewBinder<T extends CommentListAdapter.SystemViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * A missing id, or a view that is not a TextView, makes binding fail with the quoted field name.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sys_comment, "field 'sysComment'");
    target.sysComment = finder.castView(view, R.id.sys_comment, "field 'sysComment'");
    view = finder.findRequiredView(source, R.id.sys_date, "field 'sysDate'");
    target.sysDate = finder.castView(view, R.id.sys_date, "field 'sysDate'");
  }

  @Override public void unbind(T target) {
    target.sysComment = null;
    target.sysDate = null;
  }
}
