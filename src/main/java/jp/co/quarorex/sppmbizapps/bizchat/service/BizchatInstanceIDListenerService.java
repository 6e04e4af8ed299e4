/*
 * Starts FCMIntentService whenever Firebase reports a refreshed instance ID token, so the new
 * token is registered again.
 */
package jp.co.quarorex.sppmbizapps.bizchat.service;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class BizchatInstanceIDListenerService extends FirebaseInstanceIdService {
    public BizchatInstanceIDListenerService() {
    }

    @Override
    public void onTokenRefresh() {
        //reactive FcmToken
        Intent intent = new Intent(this, FCMIntentService.class);
        startService(intent);
    }
}
