/*
 * Reacts to broadcasts by action. A clear_data broadcast opens SystemAlertDialog the same way
 * SystemNotificationReceiver does, and the talk sync start and stop actions are received with no
 * effect.
 */
package jp.co.quarorex.sppmbizapps.bizchat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.quarorex.sppmbizapps.bizchat.activity.SystemAlertDialog;

public class UpdateSettingReceiver extends BroadcastReceiver {
    private static final String TAG = UpdateSettingReceiver.class.getSimpleName();
    /**
     * This field is overwritten on each onReceive, so it holds only the context of the latest
     * broadcast.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        switch (intent.getAction()) {
            case "bizchat.clear_data":
                Intent i = new Intent(context, SystemAlertDialog.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("receiver_key", "bizchat.clear_data");
                context.startActivity(i);
                break;
            case "bizchat.start_sync_talk":
                break;
            case "bizchat.stop_sync_talk":
                break;
            default:
                break;
        }
    }
}
