/*
 * Connects MainActivity's @Bind fields and its @OnClick handler to views found in the given source
 * by resource id, and clears those fields again on unbind. bind casts each found view into the
 * matching field and gives the create-talk view a debouncing click listener that calls createTalk.
 * unbind nulls the three fields but leaves that listener attached.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails, naming the quoted field or method, when the id is absent from
        // source, so each id must exist in the view passed in.
        view = finder.findRequiredView(source, R.id.view_pager, "field 'viewPager'");
        target.viewPager = finder.castView(view, R.id.view_pager, "field 'viewPager'");
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = finder.castView(view, R.id.title, "field 'title'");
        view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
        target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
        view = finder.findRequiredView(source, R.id.create_talk, "method 'createTalk'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.createTalk();
                    }
                });
    }

    @Override
    public void unbind(T target) {
        target.viewPager = null;
        target.title = null;
        target.toolbar = null;
    }
}
