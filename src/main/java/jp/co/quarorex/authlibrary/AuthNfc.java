/*
 * NFC tag sign-in. authReady takes the default adapter and the presenter's list of allowed IDm
 * values. startAuth turns on foreground dispatch so matching tags come back to the running
 * activity as a new intent, and stopAuth turns it off again. AuthBaseActivity passes those intents
 * to discoveryDevice, which compares the tag's IDm with the list and either signs in or shows a
 * toast.
 */
package jp.co.quarorex.authlibrary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcF;

import java.util.List;

public class AuthNfc implements AuthChoices {

    private Activity mActivity;

    private NfcAdapter mNfcAdapter;

    private List<String> mNfcIdmList;

    private AuthListener mListener;

    private AuthPresenter mPresenter;

    public AuthNfc(Activity activity, AuthPresenter presenter) {
        mActivity = activity;
        mListener = (AuthListener) activity;
        mPresenter = presenter;
    }

    @Override
    public boolean authReady() {
        boolean ready = false;
        try {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
            if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
                mNfcIdmList = mPresenter.getNfcIdmList();
                if (mNfcIdmList != null && !mNfcIdmList.isEmpty()) {
                    ready = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mNfcAdapter = null;
        }
        return ready;
    }

    @Override
    public void startAuth() {
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            // Targets the host activity's own class with SINGLE_TOP, so a tag reaches the running
            // instance through onNewIntent rather than starting a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, mActivity.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter[] filter = {tech,};
            // Each inner array is a separate alternative, so a tag with any one of NdefFormatable,
            // NfcF or Ndef is dispatched.
            String[][] techLists = new String[][]{new String[]{NdefFormatable.class.getName()}, new String[]{NfcF.class.getName()}, new String[]{Ndef.class.getName()},};
            mNfcAdapter.enableForegroundDispatch(mActivity, pendingIntent, filter, techLists);
        }
    }

    @Override
    public void stopAuth() {
        // The adapter is checked again, since NFC can be switched off between start and stop.
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            mNfcAdapter.disableForegroundDispatch(mActivity);
        }
    }

    public void discoveryDevice(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            // The IDm is compared as a string against the list entries.
            final String idm = String.valueOf(UtilAuth.getIdm(intent));
            if (idm != null) {
                // Only an exact string match in the allowed list signs in.
                if (mNfcIdmList.indexOf(idm) >= 0) {
                    mListener.onAuthNfc(idm);
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Unknown tags show their IDm in a toast and do not sign in.
                            UtilAuth.showToast(mActivity.getString(R.string.nfc_disable_authlib, idm), mActivity);
                        }
                    });
                }
            }
        }
    }
}
