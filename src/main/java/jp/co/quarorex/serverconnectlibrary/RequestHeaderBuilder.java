/*
 * Collects header name/value pairs and copies them onto a URLConnection. Callers add headers first
 * and then call build before the connection connects, since URLConnection refuses header changes
 * after connecting.
 */
package jp.co.quarorex.serverconnectlibrary;

import android.text.TextUtils;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * サーバに送信するリクエストヘッダーを作成する
 */
public class RequestHeaderBuilder {
    /**
     * サーバに送信する任意のリクエストヘッダー情報のマップ
     */
    private Map<String, String> mRequestHeaderMap = new HashMap<>();

    /**
     * サーバに送信する任意のリクエストヘッダー情報に登録する
     *
     * @param headerName    ヘッダー名
     * @param headerContent ヘッダー値
     */
    public void addHeaderProperty(String headerName, String headerContent) {
        // A plain put would also replace it, so the last value added for a name wins.
        if (mRequestHeaderMap.containsKey(headerName)) {
            mRequestHeaderMap.remove(headerName);
        }

        mRequestHeaderMap.put(headerName, headerContent);
    }
    
    /**
     * 任意のヘッダをつける
     * @param con サーバとの接続
     */
    public void build(URLConnection con) {
        Set<Entry<String, String>> propList = mRequestHeaderMap.entrySet();
        Iterator<Entry<String, String>> it = propList.iterator();
        Entry<String, String> entry;
        while(it.hasNext()) {
            entry = it.next();
            // Entries whose name or value is null or empty are skipped rather than sent.
            if(TextUtils.isEmpty(entry.getKey())
                    || TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            // addRequestProperty appends rather than replaces, so a header already set on con
            // keeps its earlier value alongside this one.
            con.addRequestProperty(entry.getKey(), entry.getValue());
        }
    }
}
