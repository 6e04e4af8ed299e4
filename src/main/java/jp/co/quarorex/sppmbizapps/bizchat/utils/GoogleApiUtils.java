/*
 * Sends text messages to every connected Wear OS device through the Google Play services Wearable
 * API. getGoogleApiClient builds an unconnected client with empty callbacks, and sendMessage
 * connects it, sends, and disconnects it on a background thread.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

/**
 * Google api関連
 */

public class GoogleApiUtils {

    private static final String TAG = "GoogleApiUtils";

    /**
     * Returns the client unconnected; the listeners do nothing, so connection failures are
     * reported nowhere.
     */
    public static GoogleApiClient getGoogleApiClient(Context context){
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                    }
                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }
                })
                .addApi(Wearable.API).build();

        return googleApiClient;
    }

    public static void sendMessage(final GoogleApiClient api, final String path, final String messageBody) {
        // The blocking await calls below run on this new thread, and the method returns at once
        // with no result.
        new Thread( new Runnable() {
            @Override
            public void run() {
                // GoogleAPIに接続されていない場合には、接続する
                if (!api.isConnected()) {
                    // connect() is asynchronous and returns before the connection exists; the
                    // await below and the blockingConnect in the loop are what wait for it.
                    api.connect();
                }
                // 接続されているデバイスのnodeIdを取得する。
                // nodeIdを利用し、メッセージを送信する。
                NodeApi.GetConnectedNodesResult nodes =
                        Wearable.NodeApi.getConnectedNodes(api).await();
                // With no connected nodes the loop body never runs and nothing is sent.
                for (Node node : nodes.getNodes()) {
                    // Waits up to 10 seconds for a connection before each send. On timeout the
                    // send is still attempted.
                    api.blockingConnect(10, TimeUnit.SECONDS);
                    // The body is sent as bytes in the platform default charset.
                    MessageApi.SendMessageResult result =
                            Wearable.MessageApi.sendMessage(api, node.getId(), path,
                                    messageBody.getBytes()).await();
                    if (result.getStatus().isSuccess()) {
                        // 送信成功
                    }
                }
                // Disconnects the client the caller passed in, so a shared client must be
                // reconnected before later use.
                api.disconnect();
            }
        }
        ).start();
    }

}
