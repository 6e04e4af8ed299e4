/*
 * Dispatches app-wide broadcasts by action. Three actions open SystemAlertDialog with the action
 * itself as receiver_key, while a settings update is handed to ResultUtils.getSetting. The
 * stop_sync_talk action and any unknown action are received and ignored.
 */
package jp.co.quarorex.sppmbizapps.bizchat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.quarorex.sppmbizapps.bizchat.activity.SystemAlertDialog;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;

/**
 * システム通知を受け取り、システムアラートの表示や設定の更新を行うレシーバー
 */
public class SystemNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = SystemNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            //アプリデータクリア時
            case "bizchat.clear_data":
                Intent i = new Intent(context, SystemAlertDialog.class);
                // A receiver's context is not an Activity, so Android needs FLAG_ACTIVITY_NEW_TASK
                // to start the dialog; the same holds in the two alert cases below.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // receiver_key repeats the action string, so the dialog learns which broadcast
                // opened it.
                i.putExtra("receiver_key", "bizchat.clear_data");
                context.startActivity(i);
                break;
            //設定更新時
            case "bizchat.update_setting":
                // No dialog is shown for this action; refreshing the settings is left to
                // ResultUtils.getSetting.
                ResultUtils.getSetting(context);
                break;
            //APPush登録失敗
            case "bizchat.apush_register_failed":
                Intent registerFailedIntent = new Intent(context, SystemAlertDialog.class);
                registerFailedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                registerFailedIntent.putExtra("receiver_key", "bizchat.apush_register_failed");
                context.startActivity(registerFailedIntent);
                break;
            //SPPMが必要
            case "bizchat.need_sppm":
                Intent needSppmIntent = new Intent(context, SystemAlertDialog.class);
                needSppmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                needSppmIntent.putExtra("receiver_key", "bizchat.need_sppm");
                context.startActivity(needSppmIntent);
                break;
            case "bizchat.stop_sync_talk":
                break;
            default:
                break;
        }
    }
}
