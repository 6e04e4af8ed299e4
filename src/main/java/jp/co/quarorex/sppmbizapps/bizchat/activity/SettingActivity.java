/*
 * Settings screen for the server address and session time, which also shows the
 * database-encryption flag reported by the server. onCreate reads the "baseInfo" preferences,
 * fills the fields, opens the database helper and starts a worker thread that fetches the settings
 * and updates the encryption label. The save button stores the session time. If the server text
 * changed, it first asks for confirmation, then clears user, talk and comment data, stores the new
 * server and resets "initiated". Both paths close the screen after saving.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.Conf;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetSettingsLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetSettingsResponse;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.SystemUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

public class SettingActivity extends Activity {

    @Bind(R.id.server)
    EditText serverEditText;

    /**
     * Value loaded in onCreate; setSaveBtn compares the trimmed input against it to decide whether
     * the server changed.
     */
    private String server;

    @Bind(R.id.session_time)
    EditText sessionTimeEditText;

    @Bind(R.id.flg_encryption)
    TextView encryptionText;

    /**
     * Opened with encryption when the saved "flg_encryption" is "on"; here it is used only to
     * clear tables when the server changes.
     */
    private DateBaseHelper dataBaseHelper;

    private SharedPreferences sharedPreferences;

	private Activity mSelf = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);

        //Set Task bar color
        SystemUtils.setTaskBarColored(mSelf);

        sharedPreferences = mSelf.getSharedPreferences("baseInfo", Context.MODE_PRIVATE);

        // Failure shows "message(code)" only when the result carries a status. Success parses the
        // result as a list of settings and, for each "flg_encryption" entry, sets the label to ON
        // when the value is "on" and OFF for anything else. Label changes are posted to the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PostGetSettingsLoader settingsLoader = new PostGetSettingsLoader(mSelf);
				final PostResult settingsResult = settingsLoader.loadInBackground();
                if (!settingsResult.isResultOK()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (settingsResult.getStatus() != null)
                                Utils.showToast(mSelf, settingsResult.getStatus().getMessage() + "(" + settingsResult.getStatus().getCode() + ")");
                        }
                    });
                } else {
                    // TypeToken carries the List element type, which a plain class literal cannot
                    // express to Gson.
                    Type type = new TypeToken<List<GetSettingsResponse>>() {}.getType();
					List<GetSettingsResponse> getSettingsResponses = new Gson().fromJson(settingsResult.getResult(), type);
                    for (GetSettingsResponse response : getSettingsResponses) {
                        final Conf conf = response.getConf();
                        if ("flg_encryption".equals(conf.getKey())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if ("on".equals(conf.getValue()))
                                        encryptionText.setText(getString(R.string.db_encryption, "ON"));
                                    else
                                        encryptionText.setText(getString(R.string.db_encryption, "OFF"));
                                }
                            });
                        }
                    }
                }
            }
        }).start();

        // The encryption choice comes from the saved preference, defaulting to "off", not from the
        // server reply, which arrives later and only changes the label.
        dataBaseHelper = Utils.openDataBaseHelper(mSelf, "on".equals(sharedPreferences.getString("flg_encryption", "off")));

        // With nothing saved yet, the server comes from the string resource and the session time
        // defaults to 30.
        server = sharedPreferences.getString("server", getString(R.string.server));
        final int sessionTime = sharedPreferences.getInt("session_time", 30);

        serverEditText.setText(server);
        sessionTimeEditText.setText(sessionTime + "");

    }

    @OnClick(R.id.save)
    public void setSaveBtn() {

		final SharedPreferences.Editor editor = sharedPreferences.edit();
        // An empty or non-numeric session time keeps the saved one; it is read before any data is
        // cleared.
        int time;
        try {
            // For example, " 45 " parses to 45, while "abc" or an empty field falls back to the
            // stored value, or 30 when none is stored.
            time = Integer.parseInt(sessionTimeEditText.getText().toString().trim());
        } catch (NumberFormatException e) {
            time = sharedPreferences.getInt("session_time", 30);
        }
        final int sessionTime = time;

        // The input is trimmed first, so "host " against a saved "host" counts as unchanged and
        // skips the dialog.
        if (!serverEditText.getText().toString().trim().equals(server)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mSelf);
            builder.setTitle(R.string.dialog_confirm_title)
                    .setMessage(R.string.dialog_save_setting_msg)
                    .setPositiveButton(R.string.dialog_confirm_btn, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            // Cached users, talks and comments are cleared before the new server
                            // is stored.
                            dataBaseHelper.clearData(UserInfo.class);
                            dataBaseHelper.clearData(TalkInfo.class);
                            dataBaseHelper.clearData(CommentInfo.class);

                            editor.putString("server", serverEditText.getText().toString().trim()).apply();
                            // Setting "initiated" to false here resets that flag for the new
                            // server.
                            editor.putBoolean("initiated", false).apply();
                            editor.putInt("session_time", sessionTime).apply();

                            mSelf.finish();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling saves nothing, not even the session time, and the screen
                            // stays open.
                            dialog.cancel();
                        }
                    }).create().show();
        } else {
            // Server unchanged: only the session time is saved, with no data cleared.
            editor.putInt("session_time", sessionTime).apply();
            mSelf.finish();
        }
    }
}
