/*
 * Wraps the system connectivity service to check whether Data Saver is blocking this app's
 * background data. It can also open the system settings screen where the user exempts this app.
 */
package jp.co.quarorex.sppmbizapps.bizchat.datasaver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;

public class ConnectManager {
    Context mContext;
    ConnectivityManager mManager;

    public ConnectManager(Context context) {
        mContext = context;
        // Looked up once per instance and reused by shouldShowRestrictBackground.
        mManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns true only on API 24 or later when the status is ENABLED. A whitelisted or disabled
     * status, or any older platform, leaves the default false.
     */
    public boolean shouldShowRestrictBackground() {
        boolean isRestrict = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            switch (mManager.getRestrictBackgroundStatus()) {
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                    isRestrict = true;
                    break;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                    isRestrict = false;
                    break;
            }
        }
        return isRestrict;
    }

    /**
     * Both overloads build the same intent, with a package URI naming this app so settings opens
     * on its own entry. The outcome comes back through the caller's onActivityResult under
     * requestCode.
     */
    public void showRestrictBackground(Fragment fragment, int requestCode) {
        Intent intent
                = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                Uri.parse("package:" + mContext.getPackageName()));
        fragment.startActivityForResult(intent, requestCode);
    }

    public void showRestrictBackground(Activity activity, int requestCode) {
        Intent intent
                = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                Uri.parse("package:" + mContext.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }
}
