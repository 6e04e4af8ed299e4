/*
 * Copies the nine widgets of a CommentListAdapter.OtherViewHolder, the row for another user's
 * comment, out of an inflated row into the holder's fields by resource id. ButterKnife.bind(this,
 * view) in the holder's constructor reaches this binder, so bind runs once for each new holder,
 * and unbind reverses it field by field.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

/**
 * Bounded by OtherViewHolder, so the binder also serves subclasses of it while writing only the
 * fields that class declares.
 */
public class CommentListAdapter$OtherViewHolder$$ViewBinder<T extends CommentListAdapter.OtherViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView looks the id up in source, the row view passed to ButterKnife.bind, and
   * throws with the quoted field name when the layout lacks that id. castView then converts the
   * view to the field's declared type and fails the same way if the widget is of another class, so
   * a layout mismatch surfaces here rather than later in the adapter.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_pic, "field 'userPic'");
    target.userPic = finder.castView(view, R.id.user_pic, "field 'userPic'");
    view = finder.findRequiredView(source, R.id.other_name, "field 'otherName'");
    target.otherName = finder.castView(view, R.id.other_name, "field 'otherName'");
    view = finder.findRequiredView(source, R.id.other_destination_layout, "field 'otherDestinationLayout'");
    target.otherDestinationLayout = finder.castView(view, R.id.other_destination_layout, "field 'otherDestinationLayout'");
    view = finder.findRequiredView(source, R.id.other_destination_table, "field 'otherDestinationTable'");
    target.otherDestinationTable = finder.castView(view, R.id.other_destination_table, "field 'otherDestinationTable'");
    view = finder.findRequiredView(source, R.id.other_destination_folding_icon, "field 'otherDestinationFoldingIcon'");
    target.otherDestinationFoldingIcon = finder.castView(view, R.id.other_destination_folding_icon, "field 'otherDestinationFoldingIcon'");
    view = finder.findRequiredView(source, R.id.other_date, "field 'otherDate'");
    target.otherDate = finder.castView(view, R.id.other_date, "field 'otherDate'");
    view = finder.findRequiredView(source, R.id.other_comment, "field 'otherComment'");
    target.otherComment = finder.castView(view, R.id.other_comment, "field 'otherComment'");
    view = finder.findRequiredView(source, R.id.other_image, "field 'otherImage'");
    target.otherImage = finder.castView(view, R.id.other_image, "field 'otherImage'");
    view = finder.findRequiredView(source, R.id.other_stamp, "field 'otherStamp'");
    target.otherStamp = finder.castView(view, R.id.other_stamp, "field 'otherStamp'");
  }

  /**
   * Sets the same nine fields back to null so the holder no longer references the row's views.
   */
  @Override public void unbind(T target) {
    target.userPic = null;
    target.otherName = null;
    target.otherDestinationLayout = null;
    target.otherDestinationTable = null;
    target.otherDestinationFoldingIcon = null;
    target.otherDate = null;
    target.otherComment = null;
    target.otherImage = null;
    target.otherStamp = null;
  }
}
