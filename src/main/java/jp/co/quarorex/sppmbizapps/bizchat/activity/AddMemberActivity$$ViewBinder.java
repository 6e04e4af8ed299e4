/*
 * Connects AddMemberActivity's search box, title, user list and add button to its fields and
 * handlers once the layout is inflated, and clears those fields on unbind.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class AddMemberActivity$$ViewBinder<T extends AddMemberActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description if the layout has no view with this id, so
    // every bound view must exist in the layout.
    view = finder.findRequiredView(source, R.id.search, "field 'search' and method 'searchUser'");
    target.search = finder.castView(view, R.id.search, "field 'search'");
    ((TextView) view).setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
          // Returns searchUser's result, so the editor action counts as consumed only when the
          // activity handles it.
          return target.searchUser(p0, p1, p2);
        }
      });
    view = finder.findRequiredView(source, R.id.join_member_title, "field 'joinMemberTitle'");
    target.joinMemberTitle = finder.castView(view, R.id.join_member_title, "field 'joinMemberTitle'");
    view = finder.findRequiredView(source, R.id.user_list, "field 'userListView'");
    target.userListView = finder.castView(view, R.id.user_list, "field 'userListView'");
    view = finder.findRequiredView(source, R.id.add, "field 'addBtn' and method 'add'");
    target.addBtn = finder.castView(view, R.id.add, "field 'addBtn'");
    // The debouncing listener drops rapid repeat taps, so a double tap does not run add() twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.add();
        }
      });
  }

  /**
   * Nulls every bound field so the activity keeps no view references after unbind.
   */
  @Override
  public void unbind(T target) {
    target.search = null;
    target.joinMemberTitle = null;
    target.userListView = null;
    target.addBtn = null;
  }
}
