/*
 * Keeps the login session timed and holds small UI and system helpers. saveLastTime stores
 * "last_time" in the "baseInfo" preferences, and checkOutOfTime and isOutOfTime compare the time
 * since then against "session_time" minutes. On a timeout, checkOutOfTime either asks the user to
 * log in again or silently logs in again on a background thread with the stored credentials.
 * Failed logins go to the login screen or to ResultUtils. The other helpers tint the status bar
 * area, turn URLs in a TextView into clickable links, test strings and check whether a fixed
 * package is installed.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.activity.LoginActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostLoginLoader;

/**
 * システムに関するユティリティクラス
 */
public class SystemUtils {

    static Map ERROR = new HashMap();

    /**
     * タイムアウトしたかどうかチェック
     * @param activity
     */
    public static void checkOutOfTime(final Activity activity) {

        final SharedPreferences sharedPreferences = activity.getSharedPreferences("baseInfo", Context.MODE_PRIVATE);
        // A missing last_time reads as 0, so elapsed time is the whole epoch time and the session
        // counts as timed out until saveLastTime has run once.
        long lastTime = sharedPreferences.getLong("last_time", 0);
        int sessionTime = sharedPreferences.getInt("session_time", 30);

        // With the default 30 minutes the limit is 30*60*1000 = 1,800,000 ms; 31 minutes since
        // last_time exceeds it, while exactly 30 does not, since the test is strictly greater.
        if (new Date().getTime() - lastTime > sessionTime * 60 * 1000) {
            //タイムアウトした場合は、ログインアクティビティに跳ぶ（ログイン画面では、認証のみを再チャレンジ）
            if (sharedPreferences.getBoolean("flg_identify", true)) {
                // The dialog is built and shown on the caller's thread, so this method must be
                // called on the UI thread.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.dialog_confirm_title)
                        .setMessage(R.string.dialog_out_of_time_msg)
                        .setPositiveButton(R.string.dialog_confirm_btn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(activity, LoginActivity.class));
                                activity.finish();
                            }
                        }).create().show();
            } else {

                //再認証処理（内部で通信）
                new Thread(new Runnable() {
                    public void run() {
                        // With no network the re-login is skipped silently and last_time is left
                        // unchanged.
                        if (NetUtils.isNetworkConnected(activity)) {

                            // Stored user name and password default to "", and the device maker
                            // and model are sent along.
                            PostLoginLoader loader = new PostLoginLoader(
                                    activity,
                                    sharedPreferences.getString("user_name", ""),
                                    sharedPreferences.getString("pw", ""),
                                    Build.MANUFACTURER,
                                    Build.MODEL);

                            PostResult result = loader.loadInBackground();
                            //成功した場合は、なにもしない
                            if(!result.isResultOK(activity)){
                                //エラーコード010〜014の場合
                                if(   "010".equals(result.getStatus().getCode())
                                    ||"011".equals(result.getStatus().getCode())
                                    ||"012".equals(result.getStatus().getCode())
                                    ||"013".equals(result.getStatus().getCode())
                                    ||"014".equals(result.getStatus().getCode())){
                                    //ログインアクティビティに跳ぶ
                                    activity.startActivity(new Intent(activity, LoginActivity.class));
                                    activity.finish();
                                }else{
                                    //その他エラーの場合
                                    ResultUtils.resultShowErrorProcess(activity, result);
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * タイムアウトしたかどうかチェック
     * @param context
     */
    public static boolean isOutOfTime(final Context context) {

        final SharedPreferences sharedPreferences = context.getSharedPreferences("baseInfo", Context.MODE_PRIVATE);
        boolean flg = false;
        long lastTime = sharedPreferences.getLong("last_time", 0);
        int sessionTime = sharedPreferences.getInt("session_time", 30);

        if (new Date().getTime() - lastTime > sessionTime * 60 * 1000) {
            flg = true;
        }

        return flg;
    }

    /**
     * 終了時間を更新
     * @param activity
     */
    public static void saveLastTime(final Activity activity) {

        final SharedPreferences sharedPreferences = activity.getSharedPreferences("baseInfo", Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but the new value is visible at once to later reads
        // of these preferences in the process.
        sharedPreferences.edit().putLong("last_time", new Date().getTime()).apply();
    }

    /**
     * タスクバーの色設定
     * @param context
     */
    public static void setTaskBarColored(Activity context) {
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = context.getWindow();

            // A translucent status bar lets the window draw beneath it, so the view added below
            // fills that strip with colour.
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            int statusBarHeight = 0;

            // The system status_bar_height dimension is looked up by name; if it is not found,
            // resourceId is 0 and the added view has height 0.
            int resourceId = context.getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }

            // ステータスバーよりも上にViewが存在するので、その領域の色を変更する
            View v = new View(context);

            v.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // This replaces the WRAP_CONTENT height with the status bar's exact height.
            v.getLayoutParams().height = statusBarHeight;

            ((ViewGroup) w.getDecorView()).addView(v);
            v.setBackgroundColor(Color.parseColor("#5f5f5f"));
        }

    }

    /**
     * Android link-builderのためのテキスト処理
     * @param textView
     * @param context
     */
    public static void filterLink(final TextView textView, final Context context) {

        Link link = new Link(Pattern.compile("(\\b(https?:\\/\\/|www\\.)[-A-Z0-9+&@#\\/%?=~_|!:,.;]*[-A-Z0-9+&@#\\/%=~_|])",
                Pattern.CASE_INSENSITIVE))
                .setTextColor(Color.parseColor("#259B24"))
                .setHighlightAlpha(0.4f)
                .setUnderlined(false)
                .setBold(true)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        String url = "";
                        //http、httpsが付いていないものは、http://を付加する
                        if (clickedText.startsWith("www")) {
                            url = "http://" + clickedText;
                        } else {
                            url = clickedText;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    }
                });
        LinkBuilder.on(textView)
                .addLink(link).build();
    }

    /**
     * True only for non-null, non-empty text; whitespace such as "  " still counts as present.
     */
    public static boolean isNotNull(String text) {

        if (text != null && !"".equals(text)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The package info returned is discarded; only whether the lookup throws NameNotFoundException
     * decides the result.
     */
    public static boolean isSppmInstalled(Context context) {

        PackageManager packageManager = context.getPackageManager();

        try {
            packageManager.getPackageInfo("jp.co.quarorex.sppm_setup", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }
}
