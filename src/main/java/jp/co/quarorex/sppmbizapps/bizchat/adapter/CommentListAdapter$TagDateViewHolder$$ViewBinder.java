/*
 * Binds the single date label of a CommentListAdapter.TagDateViewHolder from a date-separator row
 * and clears it in unbind.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class CommentListAdapter$TagDateViewHolder$$ViewBinder<T extends CommentListAdapter.TagDateViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Fails with the quoted field name when the row has no tag_date view.
    view = finder.findRequiredView(source, R.id.tag_date, "field 'tagDate'");
    target.tagDate = finder.castView(view, R.id.tag_date, "field 'tagDate'");
  }

  @Override public void unbind(T target) {
    target.tagDate = null;
  }
}
