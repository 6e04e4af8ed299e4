/*
 * Fills the seven view fields of UserListAdapter.ViewHolder from a row view and clears them again.
 * bind looks up each field by its resource id in source and casts it to the field's type. A
 * missing id or a view of another type stops the bind with an exception that names the field.
 * unbind sets the same seven fields to null, so a holder must be bound again before its views are
 * used.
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

public class UserListAdapter$ViewHolder$$ViewBinder<T extends UserListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_name, "field 'userName'");
    target.userName = finder.castView(view, R.id.user_name, "field 'userName'");
    view = finder.findRequiredView(source, R.id.user_pic, "field 'userPic'");
    target.userPic = finder.castView(view, R.id.user_pic, "field 'userPic'");
    view = finder.findRequiredView(source, R.id.menu_wrapper, "field 'menu'");
    target.menu = finder.castView(view, R.id.menu_wrapper, "field 'menu'");
    view = finder.findRequiredView(source, R.id.delete, "field 'deleteBtn'");
    target.deleteBtn = finder.castView(view, R.id.delete, "field 'deleteBtn'");
    view = finder.findRequiredView(source, R.id.add, "field 'addBtn'");
    target.addBtn = finder.castView(view, R.id.add, "field 'addBtn'");
    view = finder.findRequiredView(source, R.id.check, "field 'checkBox'");
    target.checkBox = finder.castView(view, R.id.check, "field 'checkBox'");
    view = finder.findRequiredView(source, R.id.swipe_layout, "field 'swipeLayout'");
    target.swipeLayout = finder.castView(view, R.id.swipe_layout, "field 'swipeLayout'");
  }

  /**
   * Drops only the holder's references to the row's views; nothing is detached from the layout.
   */
  @Override public void unbind(T target) {
    target.userName = null;
    target.userPic = null;
    target.menu = null;
    target.deleteBtn = null;
    target.addBtn = null;
    target.checkBox = null;
    target.swipeLayout = null;
  }
}
