/*
 * At launch, decides which screen to open next. If SPPM is required but not installed, it
 * broadcasts and closes. If the app was initiated with the identify flag, it goes to
 * LoginActivity, first showing a dialog when offline. If initiated without that flag, a worker
 * thread logs in again, refreshes the user's database row and image, loads settings and then opens
 * MainActivity. Otherwise it opens the first-login screen. Every route goes through gotoActivity:
 * it waits, checks READ_PHONE_STATE, then starts the target directly or via PermissionActivity,
 * whose result onActivityResult handles using the stored mClass and mExtra.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.apush.ApushUtil;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.BaseInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetApushIdsLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetSettingsLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetUserDetailLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetUserImgLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostLoginLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetApushIdsResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetUserDetailResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.LoginResponse;
import jp.co.quarorex.sppmbizapps.bizchat.service.ForceMemberImgService;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.FileUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.LogUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.NetUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.SystemUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import net.sqlcipher.database.SQLiteDatabase;

public class SplashActivity extends Activity{

	/**
	 * Minimum splash time in milliseconds. It is the delay passed to gotoActivity and the floor on
	 * total time in the auto-login path.
	 */
	private static final int DEFAULT_WAIT_MILLIS = 2000;
	/**
	 * Request code for PermissionActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_PERMISSIONS = 1;

	private SplashActivity mSelf = this;
	/**
	 * Target of the latest gotoActivity call; onActivityResult starts it once permission is
	 * granted.
	 */
	private Class mClass;
	private String mExtra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());

		// The SQLCipher native libraries load only when the stored flg_encryption is "on", and
		// before any database helper is opened below.
		if("on".equals(getSharedPreferences("baseInfo", MODE_PRIVATE).getString("flg_encryption", ""))){
			SQLiteDatabase.loadLibs(this);
		}
		setContentView(R.layout.activity_splash);
		
		final BaseInfo baseInfo = BizchatApplication.initBaseInfo(this);
		
		String versionName = "";
		versionName = versionName + "1.5.1";
		versionName = versionName + "(build 17.10.051)";
		// The concatenated version name is compared with the stored one. On a mismatch the old→new
		// pair is logged, and both the preference and the in-memory BaseInfo are updated so they
		// agree.
		if(!versionName.equals(baseInfo.getAppVersion())) {
			LogUtils.i("update_appver", baseInfo.getAppVersion() + "→" + versionName);
			SharedPreferences sp = getSharedPreferences("baseInfo",MODE_PRIVATE);
			sp.edit().putString("appVersion", versionName).apply();
			baseInfo.setAppVersion(versionName);
		}
		
		// The SPPM check runs before all others; when it fails, the activity finishes without
		// navigating anywhere.
		if (baseInfo.isFlgSppm() && !SystemUtils.isSppmInstalled(mSelf)) {
			sendBroadcast(new Intent("bizchat.need_sppm"));
			mSelf.finish();
		} else if(baseInfo.isInitiated()) {
			// With the identify flag set, online goes to login after the standard wait. Offline
			// shows a non-cancellable dialog whose button goes to login with no wait. Without the
			// flag, the third branch runs whether or not the device is online.
			if(NetUtils.isNetworkConnected(mSelf) && baseInfo.isFlgIdentify()) {
				gotoActivity(LoginActivity.class, null, DEFAULT_WAIT_MILLIS);
			} else if(!NetUtils.isNetworkConnected(mSelf) && baseInfo.isFlgIdentify()){
				new AlertDialog.Builder(mSelf)
				.setTitle(R.string.dialog_net_title)
				.setMessage(R.string.dialog_no_net_msg)
				.setPositiveButton(R.string.dialog_confirm_btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoActivity(LoginActivity.class, null, 0);
					}
				})
				.setCancelable(false)
				.create()
				.show();
			} else {
				// The helper is opened on the main thread before the worker starts, with
				// encryption taken from BaseInfo, and the worker captures it.
				final DateBaseHelper dataBaseHelper = Utils.openDataBaseHelper(mSelf, "on".equals(baseInfo.getFlgEncryption()));
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						
						// Start time used to make the whole splash last at least
						// DEFAULT_WAIT_MILLIS. Work of 500 ms leaves a 1500 ms wait; work of 2500
						// ms leaves none.
						long startTime = System.currentTimeMillis();
						
						// When offline the whole network block is skipped, so MainActivity opens
						// with the cached data after the last time is saved.
						if (NetUtils.isNetworkConnected(mSelf)) {
							// 自動ログイン
							PostLoginLoader loader = new PostLoginLoader(mSelf,baseInfo.getUserName(),baseInfo.getPassword(),Build.MANUFACTURER, Build.MODEL);
							PostResult result = loader.loadInBackground();
							// A failed login clears "initiated" in both preferences and memory, so
							// the next launch takes the login_first branch. The return skips
							// saveLastTime, settings and APush.
							if (!result.isResultOK(mSelf)) {
								SharedPreferences sp = getSharedPreferences("baseInfo",MODE_PRIVATE);
								sp.edit().putBoolean("initiated", false).apply();
								baseInfo.setInitiated(false);
								gotoActivity(LoginActivity.class, "login_edit_pass", DEFAULT_WAIT_MILLIS);
								ResultUtils.resultShowErrorProcess(mSelf, result);
								return;
							} else {
								// On success the Bluetooth addresses are stored as a JSON string
								// and the NFC idm value as returned.
								LoginResponse response = new Gson().fromJson(result.getResult(), LoginResponse.class);
								SharedPreferences sp = getSharedPreferences("baseInfo",MODE_PRIVATE);
								sp.edit().putString("bt_addresses", new Gson().toJson(response.getBt_addresses())).apply();
								sp.edit().putString("nfc_idm", response.getNfc_idms()).apply();
							}
							
							// ユーザーの情報を取得
							PostGetUserDetailLoader userDetailLoader = new PostGetUserDetailLoader(mSelf, "me");
							PostResult userDetailResult = userDetailLoader.loadInBackground();
							// The return also skips the member image service, settings,
							// saveLastTime and APush for this launch.
							if (!userDetailResult.isResultOK(mSelf)) {
								// The stored user is shown, as when offline.
								gotoActivity(MainActivity.class, null, DEFAULT_WAIT_MILLIS);
								ResultUtils.resultShowErrorProcess(mSelf, userDetailResult);
								return;
							} else {
								// A response that is not valid JSON leaves the database untouched,
								// but the flow continues to the service and settings.
								if(Utils.isJSONValid(userDetailResult.getResult())){
									UserInfo user =new Gson().fromJson(userDetailResult.getResult(), GetUserDetailResponse.class).getUser();
									UserInfo cachedUser = dataBaseHelper.selectById(UserInfo.class, user.getId());
									// If there is no cached row, the image is downloaded and saved
									// and the user inserted. A row with a different cached stamp
									// is updated, and the image is re-fetched only when the new
									// file_info exists and the old one is missing or has a
									// different time. With an equal stamp nothing is written.
									if(cachedUser == null){
										PostGetUserImgLoader userImgLoader = new PostGetUserImgLoader(mSelf,user.getId());
										FileUtils.fileSavePrivate(mSelf, user.getId(), userImgLoader.loadInBackground());
										dataBaseHelper.insert(UserInfo.class, user);
									}else if(!user.getCached().equals(cachedUser.getCached())){
										dataBaseHelper.updateById(UserInfo.class, user, cachedUser.getId());
										if(user.getFile_info() != null
												&& (cachedUser.getFile_info() == null || cachedUser.getFile_info() != null
														&& !user.getFile_info().getTime().equals(cachedUser.getFile_info().getTime()))){
											PostGetUserImgLoader userImgLoader = new PostGetUserImgLoader(mSelf,user.getId());
											FileUtils.fileOverWritePrivate(
													mSelf, user.getId(), userImgLoader.loadInBackground());
										}
									}
									// Only a missing id is added; an existing entry keeps its old
									// name even if the server's name changed.
									Map<String,String> userNameMap =  BizchatApplication.getUserNameMap();
									if(!userNameMap.containsKey(user.getId())){
										userNameMap.put(user.getId(), user.getName());
										BizchatApplication.putUserNameMap(userNameMap);
									}
								}
							}
							
							// Reached only after both login and user detail succeeded.
							startService(new Intent(mSelf,ForceMemberImgService.class));
							
							// 管理者設定読み込み
							PostGetSettingsLoader settingsLoader = new PostGetSettingsLoader(mSelf);
							PostResult settingsResult = settingsLoader.loadInBackground();
							// A failed settings request is ignored and does not change navigation.
							if(settingsResult.isResultOK()){
								Utils.updateSetting(mSelf,settingsResult);
							}
						}
						// 最終通信日時を更新する
						SystemUtils.saveLastTime(mSelf);
						
						long processTime = System.currentTimeMillis() - startTime;
						if (processTime >= DEFAULT_WAIT_MILLIS) {
							gotoActivity(MainActivity.class, null, 0);
						} else {
							gotoActivity(MainActivity.class, null,(int) (DEFAULT_WAIT_MILLIS - processTime));
						}

						// APush ids are fetched on a separate thread after navigation is
						// scheduled, so the splash timing does not wait for them. The push service
						// starts only on an OK, valid result.
						if (ApushUtil.isInstalled(mSelf)) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									// apush_app_id、customer_idを貰う
									PostGetApushIdsLoader loader = new PostGetApushIdsLoader(mSelf);
									PostResult result = loader.loadInBackground();
									if (result.isResultOK(mSelf) && Utils.isValidResult(result.getResult())) {
										GetApushIdsResponse response = new Gson().fromJson(result.getResult(), GetApushIdsResponse.class);
										ApushUtil.startAPushService(mSelf, response.getApush_app_id(),response.getCustomer_id());
									}
								}
							}).start();
						}
					}
				}).start();
			}
		} else {
			gotoActivity(LoginActivity.class, "login_first", DEFAULT_WAIT_MILLIS);
		}
	}

	/**
	 * mClass and mExtra are stored because onActivityResult starts them after the permission
	 * screen. extra is passed as the Intent type, not as an extra. An empty or null extra sends no
	 * type.
	 */
	private void gotoActivity(Class clazz, final String extra, final int waitMillis) {
		mClass=clazz;
		mExtra=extra;
		// The wait runs on its own thread so neither the UI thread nor the login worker blocks. An
		// interrupted sleep just proceeds early.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(waitMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Permission is checked after the wait. When it is missing, PermissionActivity
				// opens instead and this activity stays alive to receive the result.
				if (ContextCompat.checkSelfPermission(mSelf,Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					showConfirmPermmisons(extra);
				}else{
					if(!TextUtils.isEmpty(extra)){
						startActivity(new Intent(mSelf, mClass).setType(extra));
					}else{
						startActivity(new Intent(mSelf, mClass));
					}
					mSelf.finish();
				}
			}
		}).start();
	}

	private void showConfirmPermmisons(String extra) {
		Intent intent =new Intent(mSelf, PermissionActivity.class).setType(extra);
		// SINGLE_TOP keeps an existing PermissionActivity at the top from being created a second
		// time.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_PERMISSIONS);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code is ignored.
		switch (requestCode) {
		case REQUEST_PERMISSIONS:
			// Still denied: a non-cancellable dialog offers only closing. Granted: mClass starts
			// with the extra first given.
			if (ContextCompat.checkSelfPermission(mSelf,Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				new AlertDialog.Builder(mSelf)
				.setTitle(getString(R.string.permission_title))
				.setMessage(getString(R.string.error_allow_permissions))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.close),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whitch) {
						finish();
					}
				}).show();
			}else{
				// A null mExtra leaves the Intent without a type, like the no-extra case in
				// gotoActivity.
				startActivity(new Intent(mSelf, mClass).setType(mExtra));
				finish();
			}
			break;
		default:
			break;
		}
	}

}
