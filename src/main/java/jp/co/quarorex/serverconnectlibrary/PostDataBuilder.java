/*
 * Collects form fields in a map and joins them into a key=value&key=value string, URL-encoding
 * only the values as UTF-8. Callers add every field first and then call build; the map is never
 * cleared, so each later build repeats the same fields.
 */
package jp.co.quarorex.serverconnectlibrary;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * POSTするデータの一覧を作成する(key=value&key=value)
 */
public class PostDataBuilder {
    /**
     * 文字コード
     */
    private static final String UTF_8 = "UTF-8";
    /**
     * POSTデータを保持するマップ
     */
    private Map<String, String> mPostDataMap = new HashMap<>();

    /**
     * POSTするデータの一覧に登録する
     *
     * @param dataName  データ名
     * @param dataValue データ値
     */
    public void addPostData(String dataName, String dataValue) {
        // A plain put would also replace the old value, so the last value added for a name wins
        // either way.
        if (mPostDataMap.containsKey(dataName)) {
            mPostDataMap.remove(dataName);
        }

        mPostDataMap.put(dataName, dataValue);
    }

    /**
     * POSTするデータの一覧を作成し、戻す >> key=value&key=value ↑このようなデータを作成して返す
     * 値はURLエンコードされる
     * @return 作成されたPOSTデータの一覧
     * @throws Exception
     */
    public String build() throws Exception {
        StringBuilder filedString = new StringBuilder();
        // HashMap iteration does not follow insertion order, so the fields may come out in any
        // order; an empty map yields "".
        Set<Entry<String, String>> entrySet = mPostDataMap.entrySet();
        for (Entry<String, String> entry : entrySet) {
            // The builder is empty only before the first pair, so "&" goes between pairs and never
            // in front.
            if (!TextUtils.isEmpty(filedString)) {
                filedString.append("&");
            }
            filedString.append(entry.getKey());
            // Example: the value "a b&c" becomes "a+b%26c", so it cannot break the separators;
            // keys are appended as given.
            filedString.append("=").append(URLEncoder.encode(entry.getValue(), UTF_8));
        }
        return filedString.toString();
    }
}
