/*
 * Turns a failed server result into user-facing handling. If the result or the stored "wipe_flg"
 * preference marks the ID as invalid, a "bizchat.clear_data" broadcast is sent and the activities
 * are closed. If the result demands an update, a dialog leads to the store listing and then closes
 * them. Otherwise the error message is shown as a toast. UI work is posted with runOnUiThread, so
 * callers may run on a worker thread, and getSetting refreshes settings quietly in the background.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetSettingsLoader;

/**
 * 通信結果に関するプロセス処理のユティリティクラス
 */
public class ResultUtils {

    /**
     * Server status code that marks the ID as invalid.
     */
    private static final String INVALID_ID_ERROR = "100";
    /**
     * Store listing URI opened by the force-update dialog.
     */
    private static final String STORE_ADDRESS = "market://details?id=jp.co.quarorex.sppmbizapps.bizchat";

    /**
     * Overload for callers with no parent activity; only childActivity is closed on an invalid ID
     * or an update.
     */
    public static void resultShowErrorProcess(final Activity childActivity, final PostResult result) {
        resultShowErrorProcess(null, childActivity, result);
    }

    /**
     * エラー時のトーストあるいはアラーム表示とデータ消除処理
     * @param superActivity
     * @param childActivity
     * @param result
     */
    public static void resultShowErrorProcess(final Activity superActivity,final Activity childActivity, final PostResult result) {

        // With a null childActivity nothing happens, not even the clear-data broadcast.
        if (childActivity != null) {

            //IDエラー時の処理
            if(isInvalidError(childActivity,result)){
                childActivity.finish();
                if(superActivity!=null) {
                    superActivity.finish();
                }
            //失敗時の処理
            } else {
                // Both branches post to the UI thread, which is why SystemUtils can call this from
                // its re-login thread.
                if (result.isForceUpdate()) {
                                forceUpdate(superActivity,childActivity);
                }else{
                    childActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showToast(childActivity, result.getErrorMessage());
                        }
                    });
                }
            }
        }
    }


    /**
     * IDエラーの場合の処理
     * @param context
     * @param result
     */
    public static void resultInvalidErrorProcess(final Context context,final PostResult result){
        // The returned flag is discarded, so this only sends the clear broadcast when needed, with
        // no finishing and no message.
        if (context != null) {
            isInvalidError(context, result);
        }
    }


    /**
     * Any one condition is enough: status code "100", the result's wipe flag, or a stored wipe_flg
     * of true (default false). Because the preference is only read here, once it is true every
     * call reports invalid; result.getStatus() must not be null.
     */
    private static boolean isInvalidError(final Context context,final PostResult result){

        SharedPreferences sp = context.getSharedPreferences("baseInfo", Context.MODE_PRIVATE);
        boolean invalid_flg = false;

        //IDエラーの場合(wipeコマンド or sp(wipe_flg =true))
        if (INVALID_ID_ERROR.equals(result.getStatus().getCode()) ||
                result.isWipe()  || sp.getBoolean("wipe_flg", false)) {
            // Only the action is set; whatever receivers are registered for it do the clearing.
            context.sendBroadcast(new Intent("bizchat.clear_data"));
            invalid_flg = true;
            return invalid_flg;
        }
        return invalid_flg;
    }


    /**
     * 強制アプデ
     * @param superActivity
     * @param childActivity
     */
    private static void forceUpdate(final Activity superActivity,final Activity childActivity){
        if (childActivity != null) {
            childActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog has only a positive button, and the builder's default leaves it
                    // cancellable, so back dismisses it without opening the store.
                    new AlertDialog.Builder(childActivity)
                            .setTitle(R.string.dialog_notice_title)
                            .setMessage(R.string.dialog_force_update_msg)
                            .setPositiveButton(R.string.dialog_confirm_btn, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    Uri uri = Uri.parse(STORE_ADDRESS);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    // The store opens in its own task, and the app's activities
                                    // finish right after.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ActivityCompat.startActivity(childActivity, intent, null);
                                    childActivity.finish();
                                    if(superActivity!=null){
                                        superActivity.finish();
                                    }
                                }
                            })
                            .create()
                            .show();
                }
            });
        }
    }


    /**
     * Runs the loader's loadInBackground directly on a plain thread, not through a LoaderManager,
     * and writes settings only when the result is OK.
     */
    public static void getSetting(final Context context){
        new Thread(new Runnable() {
            public void run() {
                //設定情報を取得、更新のみ(成功しても失敗しても無視)
                PostGetSettingsLoader settingsLoader = new PostGetSettingsLoader(context);
                PostResult settingsResult = settingsLoader.loadInBackground();
                if (settingsResult.isResultOK()) {
                    Utils.updateSetting(context, settingsResult);
                }
            }
        }).start();
    }


}
