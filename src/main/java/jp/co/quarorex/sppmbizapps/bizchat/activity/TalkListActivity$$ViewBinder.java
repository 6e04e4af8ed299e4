/*
 * Finds the talk pager by id in the source and assigns it to the activity's mViewPager field,
 * failing with the quoted field name if the layout lacks it; unbind clears that field.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.view.View;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class TalkListActivity$$ViewBinder<T extends jp.co.quarorex.sppmbizapps.bizchat.activity.TalkListActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.talk_list, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.talk_list, "field 'mViewPager'");
  }

  @Override public void unbind(T target) {
    target.mViewPager = null;
  }
}
