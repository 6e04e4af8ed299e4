// Stands in for the Wearable MessageApi. sendMessage delivers to the app's own
// WearableListenerServices whose manifest intent-filter takes MESSAGE_RECEIVED with data
// wear://<node><path> (e.g. host "*" and a pathPrefix) on the other device, that is in another process
// than the sender (the watch side's components run in ":watch"): each is started with that intent and
// the bytes in the extra "data".
package com.google.android.gms.wearable;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class MessageApi {

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        Context context = client.context;
        Intent intent = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED",
                new Uri.Builder().scheme("wear").authority(nodeId).path(path).build())
                .setPackage(context.getPackageName());
        int sent = 0;
        String from = process(context);
        if (client.isConnected()) {
            for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
                if (!info.serviceInfo.processName.equals(from)) {
                    context.startService(new Intent(intent).setClassName(context, info.serviceInfo.name).putExtra("data", data));
                    sent++;
                }
            }
        }
        return new PendingResult<>(new SendMessageResult(new Status(sent > 0)));
    }

    private static String process(Context context) {
        ComponentName sender = new ComponentName(context, context.getClass());
        try {
            if (context instanceof Activity) return context.getPackageManager().getActivityInfo(sender, 0).processName;
            if (context instanceof Service) return context.getPackageManager().getServiceInfo(sender, 0).processName;
        } catch (PackageManager.NameNotFoundException e) {
            // not declared: the app's own process
        }
        return context.getApplicationInfo().processName;
    }

    public static class SendMessageResult {
        private final Status status;

        private SendMessageResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }
}
