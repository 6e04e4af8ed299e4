/*
 * A broadcast receiver whose onReceive is empty, so any broadcast it is registered for is received
 * and ignored.
 */
package jp.co.quarorex.sppmbizapps.bizchat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
