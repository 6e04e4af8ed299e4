/*
 * Turns a reply from a wearable notification into a message send. It takes the reply text, tags it
 * with the talk id carried in the intent's action, and hands it to WearMessageSendService as JSON.
 */
package jp.co.quarorex.sppmbizapps.bizchat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.google.gson.Gson;

import jp.co.quarorex.sppmbizapps.bizchat.model.wear.MessageInfo;
import jp.co.quarorex.sppmbizapps.bizchat.service.WearMessageSendService;

public class ReplyIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("reply", "receiveReply");

        // AndroidWearからのメッセージを取得
        final String extra_message = intent.getStringExtra("extra_message");
        final Bundle results = RemoteInput.getResultsFromIntent(intent);
        // No remote input results come with a typed extra_message.
        final CharSequence message = results == null ? null : results.getCharSequence("extra_voice_reply");

        MessageInfo info = new MessageInfo();
        info.setTalkId(intent.getAction());
        // Typed text in extra_message wins; the voice reply from RemoteInput is used only when
        // that extra is absent.
        if (extra_message == null) {
            info.setMessage(message.toString());
        } else {
            info.setMessage(extra_message);
        }

        final Intent service = new Intent(context, WearMessageSendService.class);
        // The MessageInfo travels as a Gson JSON string under message_info, so the service has to
        // read it back with the same shape.
        service.putExtra("message_info", new Gson().toJson(info));
        context.startService(service);
    }
}
