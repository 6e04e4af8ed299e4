/*
 * Fingerprint sign-in through the support FingerprintManagerCompat. authReady creates the manager
 * and must run before startAuth. startAuth begins one authentication with no crypto object and a
 * new cancellation signal. Its callbacks arrive on a Handler bound to the thread that called
 * startAuth. Help messages, unrecognised fingers and errors other than cancellation are shown as
 * toasts. Success calls onAuthFingerPrint and cancels the session.
 */
package jp.co.quarorex.authlibrary;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

public class AuthFingerPrint implements AuthChoices {

    private Activity mActivity;

    private AuthListener mListener;

    private FingerprintManagerCompat mFingerprintManager;

    private CancellationSignal mCancellationSignal;

    private AuthPresenter mPresenter;

    public AuthFingerPrint(Activity activity, AuthPresenter presenter) {
        mActivity = activity;
        mListener = (AuthListener) activity;
        mPresenter = presenter;
    }

    @Override
    public boolean authReady() {
        mFingerprintManager = FingerprintManagerCompat.from(mActivity);
        // Both hardware and at least one enrolled fingerprint are required; either missing means
        // not ready.
        return mFingerprintManager.isHardwareDetected() && mFingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public void startAuth() {
        // A new signal is made for each start, because a cancelled CancellationSignal stays
        // cancelled.
        mCancellationSignal = new CancellationSignal();
        // The arguments are a null crypto object and flags 0. new Handler() binds the callbacks to
        // the calling thread's Looper, which is the UI thread when called from onResume.
        mFingerprintManager.authenticate(null, 0, mCancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(final int errMsgId, final CharSequence errString) {
                // Cancellation errors are silent; any other error shows its text and code in a
                // toast.
                if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UtilAuth.showToast(mActivity.getString(R.string.fp_message_authlib, errString, errMsgId), mActivity);
                        }
                    });
                }
                // Any error ends the session; a repeat cancel of an ended session is harmless.
                stopAuth();
            }

            @Override
            public void onAuthenticationHelp(final int helpMsgId, final CharSequence helpString) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UtilAuth.showToast(mActivity.getString(R.string.fp_message_authlib, helpString, helpMsgId), mActivity);
                    }
                });
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // Called directly on the handler's thread, without runOnUiThread.
                mListener.onAuthFingerPrint();
                stopAuth();
            }

            @Override
            public void onAuthenticationFailed() {
                // An unrecognised finger does not end the session, so the user can try again.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UtilAuth.showToast(mActivity.getString(R.string.fp_failed_message_authlib), mActivity);
                    }
                });
            }
        }, new Handler());
    }

    @Override
    public void stopAuth() {
        // Null when startAuth has never run.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
    }
}
