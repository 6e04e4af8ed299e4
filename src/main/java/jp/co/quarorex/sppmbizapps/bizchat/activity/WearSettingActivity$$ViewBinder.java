/*
 * ButterKnife binder that fills WearSettingActivity's three view fields from the layout by id and
 * routes clicks on the add view to target.add(); unbind clears those fields.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class WearSettingActivity$$ViewBinder<T extends WearSettingActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        View view;
        // findRequiredView throws when the id is absent from the layout, so a missing view fails
        // at bind time, not on first use.
        view = finder.findRequiredView(source, R.id.reply_message_list, "field 'replyMsgListView'");
        target.replyMsgListView = finder.castView(view, R.id.reply_message_list, "field 'replyMsgListView'");
        view = finder.findRequiredView(source, R.id.message, "field 'messageEditView'");
        target.messageEditView = finder.castView(view, R.id.message, "field 'messageEditView'");
        view = finder.findRequiredView(source, R.id.add_reply_message, "field 'addTextView' and method 'add'");
        target.addTextView = finder.castView(view, R.id.add_reply_message, "field 'addTextView'");
        // The debouncing listener drops clicks that repeat before the previous one has been
        // handled, so one tap calls add() once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.add();
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Nulling the fields drops the activity's references to the views after unbind.
        target.replyMsgListView = null;
        target.messageEditView = null;
        target.addTextView = null;
    }
}
