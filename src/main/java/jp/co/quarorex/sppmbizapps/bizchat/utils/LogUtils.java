package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.util.Log;

/**
 * Logユーティリティ
 */
public class LogUtils {

    /**
     * Logレベル“INFO”の出力
     *
     * @param type 対象
     * @param message メッセージ
     * */
    public static void i(final String type, final String message) {
        if (message != null) {
            // writeLog has an empty body, so only the null-message notices below actually reach
            // Logcat.
            writeLog(Log.INFO, type, message, null);
        } else {
            if(type != null) {
                // A null message is never forwarded. Instead, a notice is logged under the tag
                // "LogUtils".
                Log.i("LogUtils", type + " is null!!!");
            }
            else {
                Log.i("LogUtils", "type & message is null!!!");
            }
        }
    }

    /**
     * Logレベル“ERROR”の出力
     *
     * @param type 対象
     * @param message メッセージ
     * @param throwable Throwalbeクラス
     * */
    public static void e(String type, String message, Throwable throwable) {
        if (message != null) {
            if(throwable != null) {
                writeLog(Log.ERROR, type, message, throwable);
            }
            else {
                // Without a throwable, the message is passed at INFO level rather than ERROR.
                writeLog(Log.INFO, type, message, null);
            }
        } else {
            if(type != null) {
                Log.e("LogUtils", type + " is null!!!", throwable);
            }
            else {
                Log.e("LogUtils", "type & message is null!!!", throwable);
            }
        }
    }

    /**
     * Logレベルの指定
     *
     * @param logLevel Logレベル
     * @param type 対象
     * @param message メッセージ
     * @param throwable Throwalbeクラス
     * */
    private static void writeLog(int logLevel, String type, String message, Throwable throwable) {
    }
}
