/*
 * Base login screen that fills in the form, hands its views and presenter to subclass hooks, then
 * picks which extra sign-in methods (NFC, BLE, fingerprint) to use. It is abstract, so subclasses
 * supply the AuthListener callbacks that receive every result. Methods that report ready go into
 * one list. That list is started in onResume and stopped in onPause, and NFC tag intents reaching
 * onNewIntent go to the NFC authenticator.
 */
package jp.co.quarorex.authlibrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class AuthBaseActivity extends AppCompatActivity implements AuthChoices.AuthListener {

    /**
     * Number of logo taps needed before onActionDebug fires.
     */
    private final int MODE_DEBUG_COUNT = 10;

    /**
     * Outer reference for the anonymous listeners and authenticator constructors, which need the
     * activity rather than their own this.
     */
    private AuthBaseActivity mSelf = this;

    /**
     * Default instance; onCreate replaces it with whatever setUpAuthPresenter returns.
     */
    private AuthPresenter mPresenter = new AuthPresenter();

    /**
     * Holds only the authenticators whose authReady passed. It is filled once in onCreate and
     * walked by onResume and onPause.
     */
    private List<AuthChoices> mAuthChoiceList = new ArrayList<>();

    private int mCountDebug;

    private AuthNfc mAuthNfc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_base_authlib);
        ImageView logo = (ImageView) findViewById(R.id.imageLogo_authlib);

        // Tapping the logo repeatedly triggers the debug action
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is not reset after firing, so every tap from the tenth onward calls
                // onActionDebug again until onResume sets it back to zero.
                mCountDebug++;
                if (mCountDebug >= MODE_DEBUG_COUNT) {
                    onActionDebug();
                }
            }
        });

        final EditText cid = (EditText) findViewById(R.id.cid_authlib);
        final EditText userId = (EditText) findViewById(R.id.user_id_authlib);
        final EditText password = (EditText) findViewById(R.id.password_authlib);
        TextView version = (TextView) findViewById(R.id.version_authlib);
        // Runs before the cid emptiness check below, so text the subclass puts in the fields
        // decides which branch is taken.
        setActivityParam(logo, cid, userId, password, version);

        RelativeLayout idPwAuthButton = (RelativeLayout) findViewById(R.id.loginButton_authlib);
        idPwAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field values are read when the button is tapped, not when the listener is
                // created.
                onAuthIdPw(cid.getText().toString(), userId.getText().toString(), password.getText().toString());
            }
        });

        // The presenter must be replaced before any of its flags are read below.
        mPresenter = setUpAuthPresenter(mPresenter);

        TextView proxyButton = (TextView) findViewById(R.id.settingProxy);
        if (mPresenter.isFlgProxySetting()) {
            proxyButton.setVisibility(View.VISIBLE);
        }
        proxyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingProxy();
            }
        });

        // On a first login, or with no company id, only the cid field is shown and no extra
        // sign-in method is set up, so the choice list stays empty.
        if (mPresenter.isFlgFirstLogin() || TextUtils.isEmpty(cid.getText().toString())) {
            cid.setVisibility(View.VISIBLE);
        } else {
            if (!TextUtils.isEmpty(userId.getText())) {
                // A prefilled user id is locked against focus, so it cannot be edited here.
                userId.setFocusable(false);
            }
            if (mPresenter.isUseNfc()) {
                // Kept in a field, unlike the others, because onNewIntent must pass tag intents to
                // it.
                mAuthNfc = new AuthNfc(mSelf, mPresenter);
                if (mAuthNfc.authReady()) {
                    findViewById(R.id.nfcIcon_authlib).setVisibility(View.VISIBLE);
                    mAuthChoiceList.add(mAuthNfc);
                }
            }
            if (mPresenter.isUseBle()) {
                AuthBle authBle = new AuthBle(mSelf, mPresenter);
                if (authBle.authReady()) {
                    findViewById(R.id.bleIcon_authlib).setVisibility(View.VISIBLE);
                    mAuthChoiceList.add(authBle);
                }
            }
            if (mPresenter.isUseFingerPrint()) {
                AuthFingerPrint authFingerPrint = new AuthFingerPrint(mSelf, mPresenter);
                if (authFingerPrint.authReady()) {
                    findViewById(R.id.fingerPrintIcon_authlib).setVisibility(View.VISIBLE);
                    mAuthChoiceList.add(authFingerPrint);
                }
            }
        }
    }

    private void settingProxy() {
        final EditText editText = new EditText(mSelf);
        editText.setHint(getString(R.string.address_authlib));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        editText.setText(mPresenter.getProxyAddress());
        new AlertDialog.Builder(mSelf)
                .setTitle(R.string.proxy_setting_authlib)
                .setView(editText)
                .setPositiveButton(getString(R.string.setting_authlib), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String address = editText.getText().toString().trim();
                        // Saves when either the typed or the stored address is non-empty, which
                        // also allows clearing a saved proxy. If both are empty, nothing happens.
                        if (!TextUtils.isEmpty(address)
                                || !TextUtils.isEmpty(mPresenter.getProxyAddress())) {
                            // The subclass is told about the new address before the presenter
                            // stores it.
                            onSettingProxy(address);
                            mPresenter.setProxyAddress(address);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel_authlib), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground restarts the logo tap count.
        mCountDebug = 0;
        for (AuthChoices authChoice : mAuthChoiceList) {
            authChoice.startAuth();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Null unless the NFC branch of onCreate ran.
        if (mAuthNfc != null) {
            mAuthNfc.discoveryDevice(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (AuthChoices authChoice : mAuthChoiceList) {
            authChoice.stopAuth();
        }
    }

    /**
     * Subclass hook, called before the login flow is decided, for setting the logo, version text
     * and any prefilled field values.
     */
    public abstract void setActivityParam(ImageView logo, EditText cid, EditText userId, EditText password, TextView version);

    /**
     * Subclass hook that configures or replaces the presenter; its return value becomes the
     * presenter for the rest of the activity.
     */
    public abstract AuthPresenter setUpAuthPresenter(AuthPresenter presenter);

}
