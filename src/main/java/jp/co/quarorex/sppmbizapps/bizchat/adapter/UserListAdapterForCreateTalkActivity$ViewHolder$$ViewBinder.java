/*
 * Fills the five view fields of UserListAdapterForCreateTalkActivity.ViewHolder from a row view
 * and clears them again. bind finds each view by id in source and casts it to the field's type. It
 * stops with an exception naming the field when an id is missing or the type differs. unbind nulls
 * all five, so the holder refers to no views until it is bound again.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.daimajia.swipe.SwipeLayout;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class UserListAdapterForCreateTalkActivity$ViewHolder$$ViewBinder<T extends UserListAdapterForCreateTalkActivity.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_name, "field 'userName'");
    target.userName = finder.castView(view, R.id.user_name, "field 'userName'");
    view = finder.findRequiredView(source, R.id.user_pic, "field 'userPic'");
    target.userPic = finder.castView(view, R.id.user_pic, "field 'userPic'");
    view = finder.findRequiredView(source, R.id.check, "field 'checkBox'");
    target.checkBox = finder.castView(view, R.id.check, "field 'checkBox'");
    view = finder.findRequiredView(source, R.id.swipe_layout, "field 'swipeLayout'");
    target.swipeLayout = finder.castView(view, R.id.swipe_layout, "field 'swipeLayout'");
    // Unlike the general holder, R.id.row is also required, so the inflated layout must contain
    // it.
    view = finder.findRequiredView(source, R.id.row, "field 'row'");
    target.row = finder.castView(view, R.id.row, "field 'row'");
  }

  @Override public void unbind(T target) {
    target.userName = null;
    target.userPic = null;
    target.checkBox = null;
    target.swipeLayout = null;
    target.row = null;
  }
}
