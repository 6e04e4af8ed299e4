/*
 * Fills userName and userPic of UserListAdapterForRead.ViewHolder by id from a row view, failing
 * with an exception that names the field if either is missing or of another type; unbind sets both
 * back to null.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class UserListAdapterForRead$ViewHolder$$ViewBinder<T extends UserListAdapterForRead.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_name, "field 'userName'");
    target.userName = finder.castView(view, R.id.user_name, "field 'userName'");
    view = finder.findRequiredView(source, R.id.user_pic, "field 'userPic'");
    target.userPic = finder.castView(view, R.id.user_pic, "field 'userPic'");
  }

  @Override public void unbind(T target) {
    target.userName = null;
    target.userPic = null;
  }
}
