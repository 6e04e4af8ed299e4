/*
 * Loads a raw resource as a java.util.Properties file and returns one key's value. It returns null
 * when the key is absent.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * raw リソースの Properties ファイルの読み込み
 */
public class PropertiesUtil {

    /**
     * rawRes の key の値（"x,y,w,h;..."）を返す
     */
    public static String readData(Context context, String key, int rawRes) {
        Properties properties = new Properties();
        try {
            // If load throws IOException, the trace is printed and the lookup runs on whatever was
            // read before the failure. An unreadable file therefore normally yields null.
            InputStream inputStream = context.getResources().openRawResource(rawRes);
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties.getProperty(key);
    }
}
