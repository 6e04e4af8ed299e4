/*
 * Finds the talk name text view and talk picture image view by id in a fragment's inflated view
 * and assigns them to the fragment's fields. unbind nulls both, and a missing id makes the lookup
 * fail with the quoted field name.
 */
package jp.co.quarorex.sppmbizapps.bizchat.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class TalkInfoFragment$$ViewBinder<T extends jp.co.quarorex.sppmbizapps.bizchat.fragment.TalkInfoFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.talk_name, "field 'talkName'");
    target.talkName = finder.castView(view, R.id.talk_name, "field 'talkName'");
    view = finder.findRequiredView(source, R.id.talk_pic, "field 'talkPic'");
    target.talkPic = finder.castView(view, R.id.talk_pic, "field 'talkPic'");
  }

  @Override public void unbind(T target) {
    target.talkName = null;
    target.talkPic = null;
  }
}
