/*
 * Binds MemberListFragment's list field by finding the view with id member_list in the source,
 * casting it, and storing it in memberListView. Unbinding sets that field back to null.
 */
package jp.co.quarorex.sppmbizapps.bizchat.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class MemberListFragment$$ViewBinder<T extends MemberListFragment>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails instead of returning null when the layout lacks this id.
        view = finder.findRequiredView(source, R.id.member_list, "field 'memberListView'");
        target.memberListView = finder.castView(view, R.id.member_list, "field 'memberListView'");
    }

    @Override
    public void unbind(T target) {
        target.memberListView = null;
    }
}
