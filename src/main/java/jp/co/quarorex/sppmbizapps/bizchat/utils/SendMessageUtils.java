/*
 * Sends string messages to every connected Wearable node over a GoogleApiClient.
 * getGoogleApiClient builds a client limited to the Wearable API whose callbacks only log. Either
 * sendMessage overload then works on a new background thread: it connects if needed, lists the
 * connected nodes, sends the message bytes under the given path to each node and disconnects. The
 * Activity overload also broadcasts the system-notification action when no node is connected.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

public class SendMessageUtils {

    /**
     * The returned client is not connected yet; both sendMessage overloads connect it themselves.
     */
    public static GoogleApiClient getGoogleApiClient(final Context context){
        return new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.d("SendMessageUtils", "onConnected: " + connectionHint);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.d("SendMessageUtils", "onConnectionSuspended: " + cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.d("SendMessageUtils", "onConnectionFailed: " + result);
                    }
                })
                // Request access only to the Wearable API
                .addApi(Wearable.API)
                .build();

    }

    /**
     * Returns at once; results reach only the log or, when there are no nodes, a broadcast sent
     * through activity.
     */
    public static void sendMessage(final GoogleApiClient client, final String sendType, final String message, final Activity activity){
        new Thread( new Runnable() {
            @Override
            public void run() {

                if (!client.isConnected()) {
                    // connect() is asynchronous, so the client may still be connecting when
                    // getConnectedNodes runs.
                    client.connect();
                }
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(client).await();
                if (nodes.getNodes().size() > 0){
                    for(Node node : nodes.getNodes()) {

                        // Waits at most 100 ms for the connection before each send and ignores the
                        // returned ConnectionResult.
                        client.blockingConnect(100, TimeUnit.MILLISECONDS);
                        // message.getBytes() uses the platform default charset; await() blocks
                        // only this worker thread.
                        MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(client, node.getId(), sendType, message.getBytes()).await();
                        if(result.getStatus().isSuccess()) {
                            Log.v("myTag", "Message: {" + message + "} sent to: " + node.getDisplayName());
                        }
                        else {
                            // Log an error
                            Log.v("myTag", "ERROR: failed to send Message");
                        }

                    }
                    // Runs only when nodes were found and leaves the shared client disconnected;
                    // with no nodes the client keeps whatever connection state it had.
                    client.disconnect();
                }else {
                    // TODO : error handling
                    activity.sendBroadcast(new Intent(Constant.BROADCAST_RECEIVER_KEY.SYSTEM_NOTIFICATION));
                }
            }
        }).start();

    }

    /**
     * Same flow without an Activity: with no connected nodes the loop does nothing and no
     * broadcast is sent.
     */
    public static void sendMessage(final GoogleApiClient client, final String sendType, final String message){

        new Thread( new Runnable() {
            @Override
            public void run() {

                if (!client.isConnected()) {
                    client.connect();
                }

                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(client).await();
                for(Node node : nodes.getNodes()) {

                    client.blockingConnect(100, TimeUnit.MILLISECONDS);
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(client, node.getId(), sendType, message.getBytes()).await();
                    if(result.getStatus().isSuccess()) {
                        Log.v("myTag", "Message: {" + message + "} sent to: " + node.getDisplayName());
                    }
                    else {
                        // Log an error
                        Log.v("myTag", "ERROR: failed to send Message");
                    }

                }
                // Disconnects even when no node was found, unlike the other overload.
                client.disconnect();
            }
        }).start();

    }
}
