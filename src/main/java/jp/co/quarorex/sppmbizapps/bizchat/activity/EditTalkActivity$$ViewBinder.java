/*
 * Binds EditTalkActivity's five views and two click handlers for ButterKnife. bind looks up each
 * required view by id in source, casts it into the matching field of target, and gives the update
 * and quit views a debouncing click listener that calls updateGroupName or quit on the target.
 * unbind sets the same five fields back to null, so the activity no longer holds its views.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class EditTalkActivity$$ViewBinder<T extends EditTalkActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.join_member_title, "field 'joinMemberTitle'");
    target.joinMemberTitle = finder.castView(view, R.id.join_member_title, "field 'joinMemberTitle'");
    view = finder.findRequiredView(source, R.id.member_list, "field 'memberListView'");
    target.memberListView = finder.castView(view, R.id.member_list, "field 'memberListView'");
    view = finder.findRequiredView(source, R.id.group_name, "field 'groupNameView'");
    target.groupNameView = finder.castView(view, R.id.group_name, "field 'groupNameView'");
    // One lookup serves both the updateBtn field and the click listener, so a missing view reports
    // both users of the id in its message.
    view = finder.findRequiredView(source, R.id.update, "field 'updateBtn' and method 'updateGroupName'");
    target.updateBtn = finder.castView(view, R.id.update, "field 'updateBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.updateGroupName();
      }
    });
    view = finder.findRequiredView(source, R.id.quit, "field 'quitBtn' and method 'quit'");
    target.quitBtn = finder.castView(view, R.id.quit, "field 'quitBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.quit();
      }
    });
  }

  @Override public void unbind(T target) {
    target.joinMemberTitle = null;
    target.memberListView = null;
    target.groupNameView = null;
    target.updateBtn = null;
    target.quitBtn = null;
  }
}
