/*
 * ButterKnife view binder for SettingActivity. bind casts the server, session-time and encryption
 * views into the target's fields and attaches a debouncing click listener to the save view that
 * calls setSaveBtn. unbind clears the three fields.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class SettingActivity$$ViewBinder<T extends SettingActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.server, "field 'serverEditText'");
        target.serverEditText = finder.castView(view, R.id.server, "field 'serverEditText'");
        view = finder.findRequiredView(source, R.id.session_time, "field 'sessionTimeEditText'");
        target.sessionTimeEditText = finder.castView(view, R.id.session_time, "field 'sessionTimeEditText'");
        view = finder.findRequiredView(source, R.id.flg_encryption, "field 'encryptionText'");
        target.encryptionText = finder.castView(view, R.id.flg_encryption, "field 'encryptionText'");
        // The save view is not stored in any field; only its listener is set.
        // DebouncingOnClickListener drops repeated clicks that arrive in quick succession.
        view = finder.findRequiredView(source, R.id.save, "method 'setSaveBtn'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.setSaveBtn();
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Only the fields are cleared; the listener on the save view stays attached.
        target.serverEditText = null;
        target.sessionTimeEditText = null;
        target.encryptionText = null;
    }
}
