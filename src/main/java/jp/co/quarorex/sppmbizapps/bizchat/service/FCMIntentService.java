/*
 * Runs on the IntentService worker thread. It reads the current Firebase instance ID token, posts
 * it to the server through PostSetTokenLoader, subscribes to each topic in TOPICS, then saves the
 * token under "token" in the "baseInfo" preferences. Any exception is swallowed and skips the
 * remaining steps. A local "registrationComplete" broadcast is sent after the try block whether
 * registration succeeded or not.
 */
package jp.co.quarorex.sppmbizapps.bizchat.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostSetTokenLoader;
import jp.co.quarorex.sppmbizapps.bizchat.utils.LogUtils;

public class FCMIntentService extends IntentService {

    private static final String TAG = "FCMIntentService";
    /**
     * Every run subscribes to each listed topic; the list holds only "global".
     */
    private static final String[] TOPICS = {"global"};
    private SharedPreferences sharedPreferences;
    public FCMIntentService() {
        super("FCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            sharedPreferences =
                    getBaseContext().getSharedPreferences("baseInfo", MODE_PRIVATE);

            //1. getFcmToken
            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
            // getToken can return null before Firebase has issued a token; the value is passed on
            // and stored as is.
            String token = instanceID.getToken();
            LogUtils.i("FCMtoken", token != null ? "token received" : "no token");

            //send token to service
            sendTokenToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);

            //save local sp
            sharedPreferences.edit().putString("token", token).apply();
        } catch (Exception e){
            //do nothing
        }

        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendTokenToServer(String token){
        //send and get token
        //TODO:validate token
        PostSetTokenLoader loader = new PostSetTokenLoader(this, token);
        PostResult result = loader.loadInBackground();
        // Boolean.parseBoolean is true only for "true" ignoring case, so any other reply,
        // including null, leaves the "sendTokenToServer" flag untouched.
        if(Boolean.parseBoolean(result.getResult())){
            sharedPreferences.edit().putBoolean("sendTokenToServer",
                    false).apply();
        }
    }

    /**
     * subscribeToTopic starts an asynchronous task that is not awaited, so a subscription failure
     * does not reach the catch in onHandleIntent.
     */
    private void subscribeTopics(String token) throws IOException {
        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
        for (String topic : TOPICS) {
            pubSub.subscribeToTopic(topic);
        }
    }
}
