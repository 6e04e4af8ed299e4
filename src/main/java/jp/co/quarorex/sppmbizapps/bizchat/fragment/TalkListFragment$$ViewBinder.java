/*
 * Binds TalkListFragment's list field by finding the view with id talk_list in the source and
 * casting it. unbind clears the field again.
 */
package jp.co.quarorex.sppmbizapps.bizchat.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class TalkListFragment$$ViewBinder<T extends TalkListFragment>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Fails rather than returning null if the inflated layout has no talk_list view.
        view = finder.findRequiredView(source, R.id.talk_list, "field 'talkListView'");
        target.talkListView = finder.castView(view, R.id.talk_list, "field 'talkListView'");
    }

    @Override
    public void unbind(T target) {
        target.talkListView = null;
    }
}
