/*
 * Fetches a small static map image for a latitude and longitude and caches it in the app's
 * internal storage as "<commentId>_map", plus a check for an active network. The download runs on
 * its own thread and is skipped when a non-empty cached file already exists. A proxy from the
 * app's base info is used when one is set. The outcome goes to CallBack on that worker thread, so
 * callers must move to the UI thread themselves before touching views.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * インターネット接続に関するユティリティクラス
 */
public class NetUtils {

    private static final String TAG = "NetUtils";

    /**
     * ネットワーク環境の確認と処理
     * @param context
     */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Treats the presence of any active network info as connected.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Receives true when the cached file already exists or was just saved, and false when the
     * request or the file write throws IOException; it is invoked on the download thread.
     */
    public interface CallBack {
        void doInBackground(boolean result);
    }

    /**
     * 位置情報のサムネイルをダウンロード
     * @param lati
     * @param longi
     * @param commentId
     * @param context
     * @param callBack
     */
    public static void saveGoogleMapThumbnail(final double lati, final double longi, final String commentId, final Context context, final CallBack callBack) {
        new Thread(new Runnable() {
            public void run() {

                //ファイルが存在しない場合だけダウンロード
                File file = new File(context.getFilesDir().getPath() + "/" + commentId + "_map");
                // An empty file does not count as cached, so it is downloaded again.
                if (file.exists() && file.length() != 0) {
                    if (callBack != null) {
                        callBack.doInBackground(true);
                    }
                    return;
                }

                String url;
                Proxy proxy = null;

                //BaseInfo情報取得
                String proxyAddress = BizchatApplication.getBaseInfo(context).getProxyAddress();

                // プロキシ選別
                if (!TextUtils.isEmpty(proxyAddress)) {

                    String host;
                    // Port 8080 stays when there is no colon or the text after it is not a number:
                    // "proxy.local:3128" gives port 3128, while "proxy.local" and
                    // "proxy.local:abc" both give 8080.
                    int port = 8080;

                    //ホストとポートを分割
                    int posPort = proxyAddress.indexOf(":");
                    if (posPort >= 0) {
                        host = proxyAddress.substring(0, posPort);
                        try {
                            port = Integer.parseInt(proxyAddress.substring(posPort + 1));
                        } catch (NumberFormatException nfe) {
                        }
                    } else {
                        host = proxyAddress;
                    }

                    // プロキシ設定
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                }

                //GoogleMapのAPI呼び出しURL
                url = "http://maps.google.com/maps/api/staticmap?markers=color:red%7C" + lati + "," + longi + "&zoom=15&size=200x200&maptype=roadmap&" + "language=" + Locale.getDefault().getLanguage();

                //クライアント作成
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .proxy(proxy)
                        .build();

                try {
                    //レスポンス取得
                    Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                    // An error reply (e.g. over quota) is no map: nothing is saved, and it fails.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }

                    //インターナルストレジに保存
                    FileOutputStream fileOutputstream = new FileOutputStream(file);
                    fileOutputstream.write(response.body().bytes());
                    fileOutputstream.flush();
                    fileOutputstream.close();

                    if (callBack != null) {
                        callBack.doInBackground(true);
                    }

                } catch (IOException e) {
                    // Network and write failures both end here and report false.
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.doInBackground(false);
                    }
                }
            }
        }).start();
    }

}
