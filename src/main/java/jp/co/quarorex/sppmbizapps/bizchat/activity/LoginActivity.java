/*
 * Drives a login screen built on the auth base activity: it fills the login form from saved
 * preferences, picks which auth methods (ID/password, NFC, BLE, fingerprint, proxy setup) the
 * presenter offers, and runs the server login once a method succeeds. A successful login chains
 * worker threads: login, then settings and the user's own detail. A first login then downloads
 * talks, their members and images while a five-step progress bar advances. A returning login
 * instead prunes old comments. Settings live in the "baseInfo" SharedPreferences and are re-read
 * into mBaseInfo after writes. mProgress is shared between the UI thread and workers, and every
 * path ends in gotoNextActivity or a closed dialog with an error.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.quarorex.authlibrary.AuthBaseActivity;
import jp.co.quarorex.authlibrary.AuthPresenter;
import jp.co.quarorex.authlibrary.UtilAuth;
import jp.co.quarorex.getdeviceidlibrary.GetDeviceId;
import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.apush.ApushUtil;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.BaseInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.BtAddress;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.FileInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetApushIdsLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetMemberListLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetProjectIdLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetSettingsLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetTalkImgLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetTalkListLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetUserDetailLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetUserImgLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostLoginLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostSetLocalClearLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetApushIdsResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetMemberListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetTalkListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetUserDetailResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.LoginResponse;
import jp.co.quarorex.sppmbizapps.bizchat.service.FCMIntentService;
import jp.co.quarorex.sppmbizapps.bizchat.service.ForceMemberImgService;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.FileUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.LogUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.NetUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.SystemUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

public class LoginActivity extends AuthBaseActivity {
    /**
     * Age limit in days for deleteOldComment: surplus comments older than now minus this many days
     * are removed.
     */
    private static final int COMMENT_SAVE_LIMIT = 7;
    /**
     * Lets the anonymous Runnables below pass this activity as a Context without writing
     * LoginActivity.this.
     */
    private LoginActivity mSelf = this;
    private SharedPreferences mSharedPreferences;
    private DateBaseHelper mDataBaseHelper;
    private BaseInfo mBaseInfo;
    private UserInfo mMyUserInfo;
    /**
     * The dialog the workers update and closeProgress dismisses. On a first login it is swapped
     * from the indeterminate login dialog to the horizontal 0–5 one, so readers always go through
     * this field instead of caching it.
     */
    private ProgressDialog mProgress;
    /**
     * Filled from BaseInfo in setUpAuthPresenter and handed to the presenter as the accepted NFC
     * IDm and BLE address lists.
     */
    private List<String> mIdmList = new ArrayList<>();
    private List<String> mBtAddrList = new ArrayList<>();

    /**
     * Prefills the login form. With intent type "login_first" only the logo and version are set.
     * Otherwise the saved cid, login id and, for idpw type 0, the saved password are written into
     * the fields.
     */
    @Override
    public void setActivityParam(ImageView logo, EditText cidEdit, EditText userIdEdit, EditText passwordEdit, TextView versionText) {
        logo.setImageResource(R.drawable.bizchat_logo);

        if (!("login_first").equals(getIntent().getType())) {
            if (mBaseInfo.isInitiated()) {
                cidEdit.setText(mBaseInfo.getCid());
            }
            String userid = "";
            String password = "";
            if (mMyUserInfo != null) {
                // Type 0 fills both login id and password, type 1 only the login id, and any other
                // value leaves both fields empty.
                switch (mBaseInfo.getIdpwType()) {
                    case 0:
                        userid = mMyUserInfo.getLogin_id();
                        password = mBaseInfo.getPassword();
                        break;
                    case 1:
                        userid = mMyUserInfo.getLogin_id();
                        break;
                    default:
                        break;
                }
            } else {
                // getUserDetail waits for the server, so it runs off the UI thread here.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getUserDetail();
                    }
                }).start();
            }
            userIdEdit.setText(userid);
            // With "login_edit_pass" the password field stays blank, so the user must type a new
            // password after the server rejected the old one with code "013".
            if (!"login_edit_pass".equals(getIntent().getType())) {
                passwordEdit.setText(password);
            }
        }
        versionText.setText(mBaseInfo.getAppVersion());
    }

    /**
     * Configures the presenter by intent type. "login_first" enables the proxy setting with the
     * saved address. Any other type marks a non-first login, and unless it is "login_edit_pass" it
     * enables the device-bound methods the saved settings allow.
     */
    @Override
    public AuthPresenter setUpAuthPresenter(AuthPresenter authPresenter) {
        if ("login_first".equals(getIntent().getType())) {
            authPresenter.setFlgProxySetting(true);
            authPresenter.setProxyAddress(mBaseInfo.getProxyAddress());
        } else {
            authPresenter.setFlgFirstLogin(false);
            // In the password-edit flow NFC, BLE and fingerprint stay off, so only ID/password can
            // be used.
            if (!"login_edit_pass".equals(getIntent().getType())) {
                if (mBaseInfo.isFlgNfc()) {
                    authPresenter.setUseNfc(true);
                    if (!TextUtils.isEmpty(mBaseInfo.getNfcIdm())) {
                        mIdmList.add(mBaseInfo.getNfcIdm());
                        authPresenter.setNfcIdmList(mIdmList);
                    }
                }
                // BLE is enabled even when no addresses are stored; the presenter then gets an
                // empty list.
                if (mBaseInfo.isFlgBle()) {
                    authPresenter.setUseBle(true);
                    List<BtAddress> btAddresses = mBaseInfo.getBtAddresses();
                    if (btAddresses != null && !btAddresses.isEmpty()) {
                        for (BtAddress btAddress : btAddresses) {
                            mBtAddrList.add(btAddress.getBt_addr());
                        }
                    }
                    authPresenter.setBleAddressList(mBtAddrList);
                }
                authPresenter.setUseFingerPrint(mBaseInfo.isFlgFinger());
            }
        }
        return authPresenter;
    }

    /**
     * Prepares preferences, base info, the database and the current user before super.onCreate.
     * setActivityParam and setUpAuthPresenter read these fields with no null check on mBaseInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mSharedPreferences = getSharedPreferences("baseInfo", MODE_PRIVATE);

        // サーバアドレスが未保存の場合はデフォルト値を保存
        if (TextUtils.isEmpty(mSharedPreferences.getString("server", null))) {
            mSharedPreferences.edit()
                    .putString("server", getString(R.string.server))
                    .apply();
        }

        mBaseInfo = BizchatApplication.getBaseInfo(mSelf);
        // The database is opened encrypted only when the stored encryption flag is exactly "on".
        mDataBaseHelper = Utils.openDataBaseHelper(mSelf, "on".equals(mBaseInfo.getFlgEncryption()));
        mMyUserInfo = mDataBaseHelper.selectById(UserInfo.class, mBaseInfo.getUserId());

        // アプリのバージョン確認
        String version = "";
        // Builds the version string "1.5.1(build 17.10.051)" that is saved as appVersion on a
        // device's first launch.
        version += "1.5.1";
        version += "(build 17.10.051)";
        // Replaces the instance read above with one rebuilt from preferences, which now include
        // any default server just written.
        mBaseInfo = BizchatApplication.initBaseInfo(mSelf);

        // APP初回起動時に端末情報などを保存
        if (!mBaseInfo.isInitiated()) {
            mSharedPreferences.edit().putString("appVersion", version).apply();
            mSharedPreferences.edit().putString("osVersion", Build.VERSION.RELEASE).apply();
            // Stores the default quick-reply choices from the string-array resource as a JSON
            // array string.
            mSharedPreferences.edit().putString("reply_message_list",
                    JSON.toJSONString(Arrays.asList(getResources().getStringArray(R.array.reply_choices)))).apply();
            // 端末IDが取得できない場合は許可を確認
            String deviceId = GetDeviceId.getDeviceId(this);
            // Without a device ID the activity still calls super.onCreate so the base activity is
            // set up, asks for the permission, then finishes. The deviceId preference stays unset,
            // so the next launch repeats this check.
            if (TextUtils.isEmpty(deviceId)) {
                super.onCreate(savedInstanceState);
                GetDeviceId.checkPermission(this);
                finish();
                return;
            }
            mSharedPreferences.edit().putString("deviceId", deviceId).apply();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Dismisses any visible progress dialog when the screen leaves the foreground; a worker may
     * still be running and will call closeProgress again later.
     */
    @Override
    public void onPause() {
        super.onPause();
        closeProgress();
    }

    /**
     * Shows the login dialog and runs the whole login chain on a worker thread. On success it
     * calls getApushIds and getSettings, which go on to reach gotoNextActivity. On failure it
     * closes the dialog and shows the server error.
     */
    private void login(final String cid, final String uid, final String pwd) {
        // The keyboard is hidden only when the activity was started with an intent type. This uses
        // getCurrentFocus(), so a focused view is expected here.
        if (getIntent().getType() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        mProgress = new ProgressDialog(mSelf);
        mProgress.setIndeterminate(true);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setMessage(getString(R.string.login_progress_message));
        // The dialog is not shown if the activity is already finishing, but mProgress still refers
        // to it, so later setProgress calls go to a hidden dialog.
        if (!mSelf.isFinishing()) mProgress.show();
        new Thread(new Runnable() {
            public void run() {
                // Once initiated, the device is bound to one account. A login id different from
                // the stored user's is refused before any server call, and only the toast and
                // dialog close happen.
                if (mBaseInfo.isInitiated() && mMyUserInfo != null && !mMyUserInfo.getLogin_id().equals(uid)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showToast(mSelf, getString(R.string.user_id_different));
                        }
                    });
                    closeProgress();
                } else {
                    PostLoginLoader loginLoader = new PostLoginLoader(mSelf, uid, pwd, Build.MANUFACTURER, Build.MODEL);
                    PostResult loginResult = loginLoader.loadInBackground();
                    // A wipe result is handled like success: the response is still parsed and the
                    // login continues, with local data cleared below.
                    if (loginResult.isResultOK(mSelf) || loginResult.isWipe()) {
                        LoginResponse response = new Gson().fromJson(loginResult.getResult(), LoginResponse.class);
                        // The BLE addresses and NFC IDms are refreshed on every login, including
                        // returning ones, so later auth setups use the server's current lists.
                        mSharedPreferences.edit().putString("bt_addresses", new Gson().toJson(response.getBt_addresses())).apply();
                        mSharedPreferences.edit().putString("nfc_idm", response.getNfc_idms()).apply();
                        // First-login branch: saves the identity returned by the server,
                        // optionally wipes local data, and downloads the user's own icon before
                        // settings are fetched.
                        if (!mBaseInfo.isInitiated()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The new dialog shows before it replaces the login one, so the
                                    // worker's isShowing() check always finds one showing.
                                    ProgressDialog progress = new ProgressDialog(mSelf);
                                    progress.setMessage(getString(R.string.init_progress_message));
                                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progress.setMax(5);
                                    progress.setProgress(0); // 0から Max（5）までで初期化の進捗を表示
                                    progress.setCancelable(false);
                                    progress.show();
                                    ProgressDialog login = mProgress;
                                    mProgress = progress;
                                    login.dismiss();
                                }
                            });
                            // commit() writes synchronously, so initBaseInfo a few lines below
                            // already sees appli_id, userId and cid. user_name is written with
                            // apply().
                            mSharedPreferences.edit().putString("appli_id", response.getAppli_id()).commit();
                            mSharedPreferences.edit().putString("userId", response.getUser_id()).commit();
                            mSharedPreferences.edit().putString("cid", cid).commit();
                            mSharedPreferences.edit().putString("user_name", uid).apply();
                            // baseInfoを取得
                            mBaseInfo = BizchatApplication.initBaseInfo(mSelf);

                            // ワイプ指定の場合はローカルデータをクリア
                            if (loginResult.isWipe()) {
                                // The wipe flag is reset before the local-clear request runs, so
                                // the wipe is not repeated on a later login.
                                mSharedPreferences.edit().putBoolean("wipe_flg", false).commit();
                                PostSetLocalClearLoader loader = new PostSetLocalClearLoader(mSelf);
                                loader.loadInBackground();
                            }
                            // ユーザーアイコン
                            PostGetUserImgLoader userImgLoader = new PostGetUserImgLoader(mSelf, response.getUser_id());
                            // The icon is stored in private storage under the user ID as its file
                            // name.
                            FileUtils.fileSavePrivate(mSelf, response.getUser_id(), userImgLoader.loadInBackground());
                        }
                        // The password is saved on every successful login; the NFC, BLE and
                        // fingerprint handlers read it back via mBaseInfo.getPassword().
                        mSharedPreferences.edit().putString("pw", pwd).apply();
                        getApushIds();
                        getSettings();
                    } else {
                        closeProgress();
                        ResultUtils.resultShowErrorProcess(mSelf, loginResult);
                        // For an initiated device, status code "013" restarts this screen as
                        // "login_edit_pass", where the password field stays empty and only
                        // ID/password auth is offered.
                        if (mBaseInfo.isInitiated() && "013".equals(loginResult.getStatus().getCode())) {
                            startActivity(new Intent(mSelf, LoginActivity.class).setType("login_edit_pass"));
                            finish();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Step 1 of the progress bar. On a worker it refreshes the own user detail (blocking until
     * done), then applies server settings and reopens the database with the possibly changed
     * encryption flag. An initiated device goes to comment pruning; a new one goes to talk
     * download and push registration.
     */
    private void getSettings() {
        runOnUiThread(new Runnable() {
            public void run() {
                mProgress.setProgress(1);
            }
        });
        new Thread(new Runnable() {
            public void run() {
                // getUserDetail joins its own thread, so the user record is saved before settings
                // are applied.
                getUserDetail();
                PostGetSettingsLoader settingsLoader = new PostGetSettingsLoader(mSelf);
                PostResult settingsResult = settingsLoader.loadInBackground();
                if (settingsResult.isResultOK()) {
                    Utils.updateSetting(mSelf, settingsResult);
                    mBaseInfo = BizchatApplication.getBaseInfo(mSelf);
                    // The flag is read straight from preferences, which Utils.updateSetting has
                    // just written, so a setting change switches the database encryption right
                    // away.
                    boolean encryption = "on".equals(mSharedPreferences.getString("flg_encryption", ""));
                    mDataBaseHelper = Utils.openDataBaseHelper(mSelf, encryption);
                    // mBaseInfo.isInitiated() stays false through the whole first login, because
                    // gotoNextActivity is the only place that writes "initiated".
                    if (mBaseInfo.isInitiated()) {
                        startService(new Intent(mSelf, ForceMemberImgService.class));
                        deleteOldComment();
                    } else {
                        // getTalkList starts its own thread, so the project ID request and the FCM
                        // service start run alongside the talk download.
                        getTalkList();
                        PostGetProjectIdLoader projestIdLoader = new PostGetProjectIdLoader(mSelf);
                        PostResult projectIdResult = projestIdLoader.loadInBackground();
                        if (projectIdResult.isResultOK(mSelf)) {
                            String projectId = projectIdResult.getResult();
                            // The project ID is written only when it differs from the stored one;
                            // the FCM service is started with it either way.
                            if (!mSharedPreferences.getString("projectId", "").equals(projectId)) {
                                mSharedPreferences.edit().putString("projectId", projectId).apply();
                            }
                            Intent intent = new Intent(mSelf, FCMIntentService.class);
                            intent.putExtra("projectId", projectId);
                            startService(intent);
                        }
                    }
                } else {
                    closeProgress();
                    ResultUtils.resultShowErrorProcess(mSelf, settingsResult);
                }
            }
        }).start();
    }

    /**
     * Step 2: downloads all talks, replaces the local talk and comment tables with them, starts
     * per-talk image downloads, and then calls getMemberList on the same worker thread.
     */
    private void getTalkList() {
        runOnUiThread(new Runnable() {
            public void run() {
                mProgress.setProgress(2);
            }
        });
        new Thread(new Runnable() {
            public void run() {
                PostGetTalkListLoader loader = new PostGetTalkListLoader(mSelf);
                PostResult result = loader.loadInBackground();
                if (result.isResultOK(mSelf)) {
                    Type listType = new TypeToken<List<GetTalkListResponse>>() {
                    }.getType();
                    List<GetTalkListResponse> responses = new Gson().fromJson(result.getResult(), listType);
                    // Both tables are emptied before any insert, so a first login keeps no earlier
                    // talks or comments.
                    mDataBaseHelper.clearData(TalkInfo.class);
                    mDataBaseHelper.clearData(CommentInfo.class);
                    // With no talks the bar jumps straight to 5 and the member step is skipped.
                    if (responses.size() == 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mProgress.setProgress(5);
                            }
                        });
                        gotoNextActivity();
                        return;
                    }
                    long startTime = System.currentTimeMillis();
                    List<TalkInfo> infoList = new ArrayList<>();
                    for (GetTalkListResponse response : responses) {
                        final TalkInfo talkInfo = response.getTalk();
                        talkInfo.setVisible(1);
                        talkInfo.setOpened(0);
                        infoList.add(talkInfo);
                        // Talks without an attached file need no image download and no network
                        // check.
                        if (talkInfo.getFile_info() == null) continue;
                        // On lost network the loop stops after showing the toast. The talks
                        // collected so far are still inserted and getMemberList still runs.
                        if (!NetUtils.isNetworkConnected(mSelf)) {
                            closeProgress();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.showToast(mSelf, getString(R.string.dialog_no_net_msg));
                                }
                            });
                            break;
                        }
                        // Each image download runs on its own unjoined thread, so the login can
                        // reach the next screen before all images are saved.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PostGetTalkImgLoader talkImgLoader = new PostGetTalkImgLoader(mSelf, talkInfo.getId());
                                FileUtils.fileSavePrivate(mSelf, talkInfo.getId(), talkImgLoader.loadInBackground());
                            }
                        }).start();
                    }
                    // infoList holds at least the first talk here, because the loop breaks only
                    // after adding the current one.
                    if (infoList.size() > 0) {
                        mDataBaseHelper.insert(TalkInfo.class, infoList);
                    }
                    // Runs on this worker thread, so getMemberList's blocking join and network
                    // calls stay off the UI thread.
                    getMemberList();
                    long endTime = System.currentTimeMillis();
                    LogUtils.i("time", "LoginActivity - getTalkList : " + responses.size() + ":" + (endTime - startTime));
                } else {
                    closeProgress();
                    ResultUtils.resultShowErrorProcess(mSelf, result);
                }
            }
        }).start();
    }

    /**
     * Steps 3 and 4: for every stored talk, fetches its members, stores users not yet known with
     * their icons, and saves the other members' IDs on the talk. It finishes with step 5 and
     * gotoNextActivity, or closes the dialog with a no-network toast.
     */
    private void getMemberList() {
        runOnUiThread(new Runnable() {
            public void run() {
                mProgress.setProgress(3);
            }
        });
        // Reads the talks back from the database, so it works on what getTalkList inserted.
        final List<TalkInfo> infoList = mDataBaseHelper.selectAll(TalkInfo.class);
        if (infoList != null && infoList.size() > 0) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < infoList.size(); i++) {
                        // Step 4 is posted once for each talk from the halfway index on. For
                        // example, with 5 talks 5/2 is 2, so indexes 2, 3 and 4 each post
                        // setProgress(4).
                        if (i >= infoList.size() / 2) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mProgress.setProgress(4);
                                }
                            });
                        }
                        TalkInfo talkInfo = infoList.get(i);
                        PostGetMemberListLoader loader = new PostGetMemberListLoader(mSelf, talkInfo.getId());
                        PostResult result = loader.loadInBackground();
                        if (result.isResultOK(mSelf)) {
                            // A result of the literal string "false" counts as a valid response
                            // with no members, and that talk is left unchanged.
                            if (!"false".equals(result.getResult())) {
                                Type listType = new TypeToken<List<GetMemberListResponse>>() {}.getType();
                                List<GetMemberListResponse> responses = new Gson().fromJson(result.getResult(), listType);
                                List<String> ids = new ArrayList<>();
                                List<UserInfo> userInfoList = new ArrayList<>();
                                for (GetMemberListResponse response : responses) {
                                    final UserInfo user = response.getUser();
                                    // The talk's member list leaves out the logged-in user, but
                                    // that user is still checked for insertion below.
                                    if (!mBaseInfo.getUserId().equals(user.getId())) {
                                        ids.add(response.getUser().getId());
                                    }
                                    // Only users missing from the database are inserted, so
                                    // existing user rows are not overwritten here.
                                    if (mDataBaseHelper.selectById(UserInfo.class, user.getId()) == null) {
                                        userInfoList.add(user);
                                        if (user.getFile_info() != null) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PostGetUserImgLoader userImgLoader = new PostGetUserImgLoader(mSelf, user.getId());
                                                    FileUtils.fileSavePrivate(mSelf, user.getId(), userImgLoader.loadInBackground());
                                                }
                                            }).start();
                                        }
                                    }
                                }
                                if (userInfoList.size() > 0) {
                                    mDataBaseHelper.insert(UserInfo.class, userInfoList);
                                }
                                // The ID list is turned into a single string by Utils.listToString
                                // before the talk row is updated.
                                talkInfo.setMemberList(Utils.listToString(ids));
                                mDataBaseHelper.updateById(TalkInfo.class, talkInfo, talkInfo.getId());
                            }
                        } else {
                            // The failing talk index is logged. The loop then stops, but the code
                            // after the join still runs.
                            LogUtils.i("login", String.valueOf(i));
                            closeProgress();
                            ResultUtils.resultShowErrorProcess(mSelf, result);
                            break;
                        }
                    }
                }
            });
            // Joining makes this method block until every member request has finished, so the
            // checks below see the final state.
            try {
                thread.start();
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                closeProgress();
            }
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    mProgress.setProgress(4);
                }
            });
        }
        // Goes on only while the dialog is still shown. closeProgress from an earlier failure,
        // onPause or a network drop leads to the toast branch, which shows even if the cause was a
        // server error.
        if (mProgress.isShowing() && NetUtils.isNetworkConnected(mSelf)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mProgress.setProgress(5);
                }
            });
            gotoNextActivity();
        } else {
            closeProgress();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.showToast(mSelf, getString(R.string.dialog_no_net_msg));
                }
            });
        }
    }

    /**
     * Registers with the APush service only when it is installed; the request runs on an unjoined
     * thread, so the login flow does not wait for it.
     */
    private void getApushIds() {
        if (ApushUtil.isInstalled(mSelf)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PostGetApushIdsLoader loader = new PostGetApushIdsLoader(mSelf);
                    PostResult result = loader.loadInBackground();
                    // Utils.isValidResult must accept the body before it is parsed into the app
                    // and customer IDs.
                    if (result.isResultOK(mSelf) && Utils.isValidResult(result.getResult())) {
                        GetApushIdsResponse response = new Gson().fromJson(result.getResult(), GetApushIdsResponse.class);
                        ApushUtil.startAPushService(mSelf, response.getApush_app_id(), response.getCustomer_id());
                    }
                }
            }).start();
        }
    }

    /**
     * Fetches the logged-in user ("me") and keeps the local record and icon current. It blocks the
     * caller by joining its worker thread. On a server error it only shows the error and returns,
     * so callers go on regardless.
     */
    private void getUserDetail() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final PostGetUserDetailLoader userLoader = new PostGetUserDetailLoader(mSelf, "me");
                PostResult result = userLoader.loadInBackground();
                if (result.isResultOK(mSelf)) {
                    if (Utils.isJSONValid(result.getResult())) {
                        GetUserDetailResponse response = new Gson().fromJson(result.getResult(), GetUserDetailResponse.class);
                        final UserInfo userInfo = response.getUser();
                        // Three cases: a new user is inserted with a fresh icon; a known user
                        // whose cached value differs is updated; a known, unchanged user is left
                        // alone.
                        UserInfo localUserInfo = mDataBaseHelper.selectById(UserInfo.class, userInfo.getId());
                        if (localUserInfo == null) {
                            PostGetUserImgLoader userImgLoader = new PostGetUserImgLoader(mSelf, userInfo.getId());
                            FileUtils.fileSavePrivate(mSelf, userInfo.getId(), userImgLoader.loadInBackground());
                            mDataBaseHelper.insert(UserInfo.class, userInfo);
                        } else if (!userInfo.getCached().equals(localUserInfo.getCached())) {
                            // The row is rewritten whenever the cached value changes, but the icon
                            // is downloaded again only if its file time changed or there was no
                            // local icon.
                            mDataBaseHelper.updateById(UserInfo.class, userInfo, localUserInfo.getId());
                            if (userInfo.getFile_info() != null) {
                                // A missing local file_info counts as changed, so the icon is
                                // fetched the first time the server reports one.
                                if (localUserInfo.getFile_info() == null || !userInfo.getFile_info().getTime().equals(localUserInfo.getFile_info().getTime())) {
                                    PostGetUserImgLoader userImgLoader = new PostGetUserImgLoader(mSelf, userInfo.getId());
                                    FileUtils.fileOverWritePrivate(mSelf, userInfo.getId(), userImgLoader.loadInBackground());
                                }
                            }
                        }
                        // ユーザー名MapにIDがない場合は追加
                        Map<String, String> userMap = BizchatApplication.getUserNameMap();
                        // An existing name entry is not updated, so a renamed user keeps the old
                        // name in the shared map.
                        if (!userMap.containsKey(userInfo.getId())) {
                            userMap.put(userInfo.getId(), userInfo.getName());
                            BizchatApplication.putUserNameMap(userMap);
                        }
                    }
                } else {
                    ResultUtils.resultShowErrorProcess(LoginActivity.this, result);
                }
            }
        });
        // The join makes the caller wait until the user is saved. On interruption the caller goes
        // on without the result.
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a returning login, prunes old comments per talk on a worker and then goes to the next
     * screen. A talk keeps at least its last 20 comments, since only the first size − 20 list
     * entries are candidates.
     */
    private void deleteOldComment() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<TalkInfo> talkInfoList = mDataBaseHelper.selectAll(TalkInfo.class);
                for (TalkInfo talkInfo : talkInfoList) {
                    List<CommentInfo> commentInfoList = mDataBaseHelper.selectCommentListByTalkId(talkInfo.getId());
                    // Talks with 20 or fewer comments are skipped whatever their age.
                    if (commentInfoList.size() > 20) {
                        int deleteFile = 0;
                        int deleteComment = 0;
                        // For example, 25 comments make indexes 0 to 4 candidates. Each is deleted
                        // only if older than COMMENT_SAVE_LIMIT days, and the others stay.
                        for (int i = 0; i < (commentInfoList.size() - 20); i++) {
                            CommentInfo commentInfo = commentInfoList.get(i);
                            // The cutoff is now minus 7 days, and it is recomputed for each
                            // comment.
                            Calendar lastWeekCalendar = Calendar.getInstance();
                            lastWeekCalendar.setTime(new Date(System.currentTimeMillis()));
                            lastWeekCalendar.add(Calendar.DAY_OF_MONTH, -COMMENT_SAVE_LIMIT);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
                            Date commentDate = null;
                            try {
                                commentDate = sdf.parse(commentInfo.getComment_ts());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // compareTo returns -1 only for a strictly earlier date. A timestamp
                            // that fails to parse leaves commentDate null, and the comment is
                            // kept.
                            if (commentDate != null && commentDate.compareTo(lastWeekCalendar.getTime()) == -1) {
                                if (commentInfo.getFile_info() != null) {
                                    FileInfo fileInfo = commentInfo.getFile_info();
                                    File file = getFileStreamPath(fileInfo.getName());
                                    if (file.exists()) {
                                        file.delete();
                                        deleteFile++;
                                    }
                                }
                                // The row is removed even when its attached file no longer exists
                                // in private storage.
                                mDataBaseHelper.delete(CommentInfo.class, "id=?", new String[]{commentInfo.getId()});
                                deleteComment++;
                            }
                        }
                        LogUtils.i("oldDataClear", "allComment : " + commentInfoList.size() + ", comment : " + deleteComment + ", file : " + deleteFile);
                    }
                }
                // Runs after all talks are processed, so navigation waits for pruning but not for
                // the ForceMemberImgService started earlier.
                gotoNextActivity();
            }
        }).start();
    }

    /**
     * Ends every successful path. It records the login time, marks the device initiated, hides the
     * keyboard and dialog, then opens either the SPPM notice broadcast or the next screen.
     */
    private void gotoNextActivity() {
        Intent intent;
        // The rebuilt base info is not kept, so the check below still uses mBaseInfo from
        // getSettings.
        BizchatApplication.initBaseInfo(mSelf);
        mSharedPreferences.edit().putLong("last_time", new Date().getTime()).apply();
        // Setting "initiated" here is what makes the next login take the returning-device path.
        if (!mSharedPreferences.getBoolean("initiated", false)) {
            mSharedPreferences.edit().putBoolean("initiated", true).apply();
        }
        // Posted to the UI thread because this method runs on worker threads.
        if (getIntent().getType() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
        }
        closeProgress();
        // When the settings require SPPM and it is not installed, this sends the
        // "bizchat.need_sppm" broadcast and closes the screen without opening the main UI.
        if (mBaseInfo.isFlgSppm() && !SystemUtils.isSppmInstalled(mSelf)) {
            sendBroadcast(new Intent("bizchat.need_sppm"));
            finish();
        } else {
            // A "talkId" extra in the launching intent opens that talk's comment list directly;
            // otherwise the main screen opens.
            if (TextUtils.isEmpty(getIntent().getStringExtra("talkId"))) {
                intent = new Intent(mSelf, MainActivity.class);
            } else {
                intent = new Intent(mSelf, CommentListActivity.class);
                intent.putExtra("talkId", getIntent().getStringExtra("talkId"));
            }
            // Also closes the auth library's own progress dialog before leaving.
            UtilAuth.cancelProgressDiarog();
            mSelf.startActivity(intent);
            overridePendingTransition(0, 0);
            mSelf.finish();
        }
    }

    /**
     * Safe to call from any thread and more than once. The dismiss runs later on the UI thread
     * against whatever dialog mProgress refers to then.
     */
    private void closeProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mProgress != null && mProgress.isShowing())
                    mProgress.dismiss();
            }
        });
    }

    /**
     * Every finish of this screen, including the ones above, runs without a transition animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Returns true only when Google Play services report SUCCESS. A user-resolvable error shows
     * the platform dialog, and any other error finishes the activity; both return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, Constant.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * The debug action opens the settings screen.
     */
    @Override
    public void onActionDebug() {
        startActivity(new Intent(mSelf, SettingActivity.class));
    }

    /**
     * Saves the proxy address entered during first-login setup, confirms it with a toast, and
     * rebuilds mBaseInfo so a later setUpAuthPresenter sees the new address.
     */
    @Override
    public void onSettingProxy(String address) {
        SharedPreferences spf = getSharedPreferences("baseInfo", MODE_PRIVATE);
        spf.edit().putString("proxy_address", address).apply();
        Utils.showToast(mSelf, getString(R.string.is_setting, address));
        mBaseInfo = BizchatApplication.initBaseInfo(mSelf);
    }

    /**
     * ID/password auth succeeded in the presenter. On an uninitiated device the entered cid is
     * saved and the wipe flag cleared before login.
     */
    @Override
    public void onAuthIdPw(String cid, String userId, String password) {
        // initBaseInfo is called in both branches, but its result is not kept; mBaseInfo is still
        // the earlier instance when login reads isInitiated.
        if (!mBaseInfo.isInitiated()) {
            mSharedPreferences.edit().putString("cid", cid).apply();
            mSharedPreferences.edit().putBoolean("wipe_flg", false).apply();
            BizchatApplication.initBaseInfo(mSelf);
        } else {
            BizchatApplication.initBaseInfo(mSelf);
        }
        login(cid, userId, password);
    }

    @Override
    public void onAuthNfc(String idm) {
        // The login id saved at login, as the auto-login sends: the user record may be missing.
        login(mBaseInfo.getCid(), mBaseInfo.getUserName(), mBaseInfo.getPassword());
    }

    /**
     * As with NFC, the scanned address only gates the login in the presenter; the credentials sent
     * come from the saved cid, user name and password.
     */
    @Override
    public void onAuthBle(String address) {
        login(mBaseInfo.getCid(), mBaseInfo.getUserName(), mBaseInfo.getPassword());
    }

    /**
     * Fingerprint success logs in with the same saved credentials as NFC and BLE.
     */
    @Override
    public void onAuthFingerPrint() {
        login(mBaseInfo.getCid(), mBaseInfo.getUserName(), mBaseInfo.getPassword());
    }
}
