/*
 * Returns a device identifier. It prefers the telephony device ID when READ_PHONE_STATE is
 * granted, and falls back to Settings.Secure.ANDROID_ID when that ID is missing or the permission
 * is absent. checkPermission only asks for the permission, and the user's answer arrives later
 * through the activity's permission callback. A getDeviceId call made before the user answers
 * takes the fallback path.
 */
package jp.co.quarorex.getdeviceidlibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 端末IDの取得
 */
public class GetDeviceId {

    /**
     * 電話の端末IDを返す。取得できない場合はANDROID_ID
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        // Without the permission, the telephony call is skipped and deviceId stays null, so the
        // fallback below runs.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (SecurityException e) {
                // Android 10以降は端末IDを取得できない
            }
        }
        // isEmpty catches null (no permission, or a caught SecurityException) as well as an empty
        // string from the telephony service.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * 端末IDの取得に必要な権限を要求する
     */
    public static void checkPermission(Activity activity) {
        // The activity's permission result callback receives request code 0 for this request.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
    }
}
