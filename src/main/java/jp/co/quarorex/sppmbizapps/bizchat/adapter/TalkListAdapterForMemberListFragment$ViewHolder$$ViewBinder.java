/*
 * Fills the six row-view fields of TalkListAdapterForMemberListFragment.ViewHolder from an
 * inflated talk-list row, and clears them again. bind looks up each view by its resource id in the
 * given source and casts it to the field's type; unbind sets the same six fields back to null.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class TalkListAdapterForMemberListFragment$ViewHolder$$ViewBinder<T extends TalkListAdapterForMemberListFragment.ViewHolder> implements ButterKnife.ViewBinder<T> {
    // レイアウト内のViewを各フィールドへ割り当てる
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the quoted field name in its message when the layout lacks
        // the id, so every one of these ids must exist in the row layout.
        view = finder.findRequiredView(source, R.id.talk_pic, "field 'talkPic'");
        target.talkPic = finder.castView(view, R.id.talk_pic, "field 'talkPic'");
        view = finder.findRequiredView(source, R.id.talk_name, "field 'talkName'");
        target.talkName = finder.castView(view, R.id.talk_name, "field 'talkName'");
        view = finder.findRequiredView(source, R.id.main, "field 'main'");
        target.main = finder.castView(view, R.id.main, "field 'main'");
        view = finder.findRequiredView(source, R.id.tag, "field 'tagRow'");
        target.tagRow = finder.castView(view, R.id.tag, "field 'tagRow'");
        view = finder.findRequiredView(source, R.id.talk, "field 'talkRow'");
        target.talkRow = finder.castView(view, R.id.talk, "field 'talkRow'");
        view = finder.findRequiredView(source, R.id.tag_title, "field 'tagTitle'");
        target.tagTitle = finder.castView(view, R.id.tag_title, "field 'tagTitle'");
    }

    /**
     * Drops the references so the holder no longer keeps the row views alive after unbinding.
     */
    @Override
    public void unbind(T target) {
        target.talkPic = null;
        target.talkName = null;
        target.main = null;
        target.tagRow = null;
        target.talkRow = null;
        target.tagTitle = null;
    }
}
