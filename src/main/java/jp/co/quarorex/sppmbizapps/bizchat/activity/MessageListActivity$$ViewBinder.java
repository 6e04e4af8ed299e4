/*
 * Finds the title view and list view of the message list screen by id in the source and assigns
 * them to the activity's fields; unbind sets both back to null.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.view.View;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class MessageListActivity$$ViewBinder<T extends jp.co.quarorex.sppmbizapps.bizchat.activity.MessageListActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted label only names the field in the error raised when the id is missing from the
    // layout.
    view = finder.findRequiredView(source, R.id.msg_list_title, "field 'mHeader'");
    target.mHeader = finder.castView(view, R.id.msg_list_title, "field 'mHeader'");
    view = finder.findRequiredView(source, R.id.message_list, "field 'wearableListView'");
    target.wearableListView = finder.castView(view, R.id.message_list, "field 'wearableListView'");
  }

  @Override public void unbind(T target) {
    target.mHeader = null;
    target.wearableListView = null;
  }
}
