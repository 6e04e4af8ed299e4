/*
 * Binds the three views of one member row into a MemberListAdapter.ViewHolder: bind finds
 * talk_pic, talk_name and row in the source and casts each into the matching field, and unbind
 * sets all three to null so the holder stops referencing that row.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class MemberListAdapter$ViewHolder$$ViewBinder<T extends MemberListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.talk_pic, "field 'talkPic'");
    target.talkPic = finder.castView(view, R.id.talk_pic, "field 'talkPic'");
    view = finder.findRequiredView(source, R.id.talk_name, "field 'talkName'");
    target.talkName = finder.castView(view, R.id.talk_name, "field 'talkName'");
    // castView casts to the target field's type, so the view with id row must be a LinearLayout.
    view = finder.findRequiredView(source, R.id.row, "field 'row'");
    target.row = finder.castView(view, R.id.row, "field 'row'");
  }

  @Override public void unbind(T target) {
    target.talkPic = null;
    target.talkName = null;
    target.row = null;
  }
}
