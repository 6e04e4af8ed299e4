// Stands in for the Wearable listener service: MessageApi.sendMessage starts it with data
// wear://<node><path> and the bytes in the extra "data", and onStartCommand hands them to
// onMessageReceived. Started plainly (no data), as the app starts it to listen, it gets no message.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getData() != null) onMessageReceived(new MessageEvent(intent.getData().getPath(), intent.getByteArrayExtra("data")));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
