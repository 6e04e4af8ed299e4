/*
 * Copies the eight widgets of a CommentListAdapter.OwnViewHolder, the row for the user's own
 * comment, from an inflated row into the holder by resource id when ButterKnife.bind(this, view)
 * runs in the holder's constructor. Unlike the other-user binder it has no avatar or name fields
 * but adds own_status, and unbind clears each field again.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class CommentListAdapter$OwnViewHolder$$ViewBinder<T extends CommentListAdapter.OwnViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws with the quoted field name if the row layout lacks an id, and castView
   * throws if the widget is not of the field's type, so a layout mismatch fails at binding rather
   * than while the adapter fills the row.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.own_date, "field 'ownDate'");
    target.ownDate = finder.castView(view, R.id.own_date, "field 'ownDate'");
    view = finder.findRequiredView(source, R.id.own_comment, "field 'ownComment'");
    target.ownComment = finder.castView(view, R.id.own_comment, "field 'ownComment'");
    view = finder.findRequiredView(source, R.id.own_image, "field 'ownImage'");
    target.ownImage = finder.castView(view, R.id.own_image, "field 'ownImage'");
    view = finder.findRequiredView(source, R.id.own_stamp, "field 'ownStamp'");
    target.ownStamp = finder.castView(view, R.id.own_stamp, "field 'ownStamp'");
    view = finder.findRequiredView(source, R.id.own_status, "field 'ownStatus'");
    target.ownStatus = finder.castView(view, R.id.own_status, "field 'ownStatus'");
    view = finder.findRequiredView(source, R.id.own_destination_layout, "field 'ownDestinationLayout'");
    target.ownDestinationLayout = finder.castView(view, R.id.own_destination_layout, "field 'ownDestinationLayout'");
    view = finder.findRequiredView(source, R.id.own_destination_table, "field 'ownDestinationTable'");
    target.ownDestinationTable = finder.castView(view, R.id.own_destination_table, "field 'ownDestinationTable'");
    view = finder.findRequiredView(source, R.id.own_destination_folding_icon, "field 'ownDestinationFoldingIcon'");
    target.ownDestinationFoldingIcon = finder.castView(view, R.id.own_destination_folding_icon, "field 'ownDestinationFoldingIcon'");
  }

  /**
   * Nulls all eight fields that bind assigned, releasing the holder's references to the row.
   */
  @Override public void unbind(T target) {
    target.ownDate = null;
    target.ownComment = null;
    target.ownImage = null;
    target.ownStamp = null;
    target.ownStatus = null;
    target.ownDestinationLayout = null;
    target.ownDestinationTable = null;
    target.ownDestinationFoldingIcon = null;
  }
}
