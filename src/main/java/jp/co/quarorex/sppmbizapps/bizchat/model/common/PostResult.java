/*
 * Carries a server reply: a status, result text, version and three flags, each set through a
 * put-method. isResultOK decides whether processing may go on. It needs the status code "000" and
 * no pending force update or wipe, either in this reply or, when a Context is given, in the stored
 * "wipe_flg" preference.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;

public class PostResult {

    private static final String RESULT_OK_CODE = "000";

    private Status status;
    private String result;
    private String version;
    private boolean force_update_flg;
    private boolean setting_update_flg;
    private boolean wipe_flg;

    public String getVersion() {
        return version;
    }

    public boolean isForceUpdate() {
        return force_update_flg;
    }

    public boolean isSettingUpdate() {
        return setting_update_flg;
    }

    public Status getStatus() {
        return status;
    }

    public String getErrorMessage() {
        // Returns "" rather than null when no status was set.
        return status == null ? "" : status.getMessage();
    }

    public void putStatus(Status status) {
        this.status = status;
    }

    public void putVersion(String version) {
        this.version = version;
    }

    public void putForceUpdateFlg(boolean force_update) {
        this.force_update_flg = force_update;
    }

    public void putSettingUpdateFlg(boolean setting_update_flg){
        this.setting_update_flg = setting_update_flg;
    }

    public boolean isWipe(){
        return wipe_flg;
    }

    public void putWipeFlg(boolean wipe_flg) {
        this.wipe_flg = wipe_flg;
    }

    public void putResult(String result) {
        this.result = result;
    }

    public boolean isResultOK() {
        // Without a Context, the stored wipe flag is not checked and no settings refresh is
        // started.
        return isResultOK(null);
    }

    public boolean isResultOK(Context context) {
        boolean ok = false;
        if (status != null) {
            boolean processContinue = true;
            SharedPreferences sharedPreferences = null;
            if (context != null) {
                sharedPreferences = context.getSharedPreferences(
                        "baseInfo", Context.MODE_PRIVATE);
            }
            // Example: code "000" with force_update_flg true gives false; a wipe recorded earlier
            // in preferences also blocks success, even when this reply is clean.
            if (isForceUpdate() || isWipe() || (sharedPreferences != null && sharedPreferences.getBoolean("wipe_flg",false))) {
                processContinue = false;
            } else if(isSettingUpdate() && context != null){
                ResultUtils.getSetting(context);
            }
            if (status.getCode().equals(RESULT_OK_CODE) && processContinue) {
                ok = true;
            }
        }
        return ok;
    }

    public String getResult() {
        return result;
    }
}
