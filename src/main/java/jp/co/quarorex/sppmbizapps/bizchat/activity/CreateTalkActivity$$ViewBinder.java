/*
 * Binds a CreateTalkActivity's layout to its fields and handlers. bind finds each required view in
 * the source by id and casts it into the matching target field. It also hooks editor actions on
 * the search box to searchUser and clicks on the create button to create. unbind nulls the four
 * view fields again.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class CreateTalkActivity$$ViewBinder<T extends jp.co.quarorex.sppmbizapps.bizchat.activity.CreateTalkActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.join_member_title, "field 'joinMemberTitle'");
    target.joinMemberTitle = finder.castView(view, R.id.join_member_title, "field 'joinMemberTitle'");
    view = finder.findRequiredView(source, R.id.user_list, "field 'userListView'");
    target.userListView = finder.castView(view, R.id.user_list, "field 'userListView'");
    view = finder.findRequiredView(source, R.id.group_name, "field 'groupNameView'");
    target.groupNameView = finder.castView(view, R.id.group_name, "field 'groupNameView'");
    // The description names both the field and the method, because this one view fills the field
    // and also carries the editor-action listener.
    view = finder.findRequiredView(source, R.id.search, "field 'searchView' and method 'searchUser'");
    target.searchView = finder.castView(view, R.id.search, "field 'searchView'");
    ((TextView) view).setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
          // The handler's boolean is returned as the listener's result, which tells the text view
          // whether the action was consumed.
          return target.searchUser(p0, p1, p2);
        }
      });
    // The create button gets no field; its view is used only to attach the click listener.
    view = finder.findRequiredView(source, R.id.create, "method 'create'");
    // Butter Knife's debouncing listener passes a click on to doClick and drops repeat clicks that
    // arrive in quick succession.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.create();
        }
      });
  }

  /**
   * Only the four bound fields are cleared; the listeners set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.joinMemberTitle = null;
    target.userListView = null;
    target.groupNameView = null;
    target.searchView = null;
  }
}
