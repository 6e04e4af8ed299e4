/*
 * Registers NFC tags: while the screen is in front it receives tag intents through foreground
 * dispatch and offers to register any tag whose IDm is not yet known. setRegistNfcParameter must
 * first fill the static registered IDm array, logo, version text and listener, which onCreate and
 * onNewIntent read. onResume picks one of three states from the adapter: none, disabled with a
 * button to the system NFC settings, or enabled with dispatch turned on until onPause. A confirmed
 * tag is passed to the listener on a worker thread, and on success its IDm is appended to the
 * static array on the UI thread; onStop clears the statics and finishes unless the settings screen
 * was opened.
 */
package jp.co.quarorex.authlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * 近距離無線登録用Activity
 */
public class RegistNfc extends Activity {
	/** Activityクラスのメンバー変数 */
	private RegistNfc mSelf = this;
	/** Activityクラスの状態変数 */
	private boolean mCheckResult;
	/** RegistNfcクラスのstaticメンバー変数 */
	private static RegistNfc sStaticSelf;
	/** NFCアダプター */
    private NfcAdapter mNfcAdapter;
	/** 確認ダイアログ */
	private AlertDialog mDialog;
	/** NFC設定画面を開いている間はtrue(戻った時に再確認するため、onStopで終了しない) */
	private boolean mNfcSetting;

    /**
     * Shown in the version text at creation; set by setRegistNfcParameter and cleared in onStop.
     */
    private static String sVersion;
	/** ロゴ画像 */
    private static Drawable sLogo;
	/** 登録済のIDM */
    private static String[] sIdm;
	/** 登録後に呼び出されるコールバック */
    private static RegistNfcListener sListener;

	/**
	 * Activityの起動時メソッド
	 * @param savedInstanceState
	 *            保存データ
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_nfc_authlib);

        //Staticメンバを初期化
        sStaticSelf = mSelf;

        // Version and logo are read only here, so setRegistNfcParameter has to run before the
        // activity starts; later calls do not change what is shown.
        TextView versionText = (TextView) findViewById(R.id.version_authlib);
        versionText.setText(sVersion);

        // 戻るボタン押下時に登録画面閉じる
		findViewById(R.id.backButton_authlib).setOnClickListener(
                new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						RegistNfc.this.finish();
					}
				});

        ImageView imageLogo = (ImageView) findViewById(R.id.imageLogo_authlib);
        imageLogo.setImageDrawable(sLogo);

        // getDefaultAdapter returns null on a device without NFC; that or an exception leaves
        // mNfcAdapter null, which onResume shows as not supported.
        try {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        }catch (Exception e) {
            e.printStackTrace();
            mNfcAdapter = null;
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (mNfcAdapter == null) {
			findViewById(R.id.auth_nfc_authlib).setVisibility(View.GONE);
			findViewById(R.id.comment).setVisibility(View.GONE);
			findViewById(R.id.error_message_authlib).setVisibility(View.VISIBLE);

			((TextView) findViewById(R.id.error_message_authlib)).setText(getString(R.string.nfc_not_support_authlib));

        } else if (!mNfcAdapter.isEnabled()) {
			findViewById(R.id.auth_nfc_authlib).setVisibility(View.GONE);
			findViewById(R.id.comment).setVisibility(View.GONE);
			findViewById(R.id.error_message_authlib).setVisibility(View.VISIBLE);
			findViewById(R.id.error_button_authlib).setVisibility(View.VISIBLE);

			((TextView) findViewById(R.id.error_message_authlib))
					.setText(getString(R.string.nfc_use_setting_authlib));

            findViewById(R.id.error_button_authlib).setOnClickListener(
                    new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent enableIntent = new Intent(
									Settings.ACTION_NFC_SETTINGS);
							// Set before leaving so that the onStop caused by the settings screen
							// keeps this activity, and onResume checks the adapter again on
							// return.
							mNfcSetting = true;
							startActivity(enableIntent);
						}
					});
		} else {
			findViewById(R.id.auth_nfc_authlib).setVisibility(View.VISIBLE);
			findViewById(R.id.comment).setVisibility(View.VISIBLE);
			findViewById(R.id.error_message_authlib).setVisibility(View.GONE);
			findViewById(R.id.error_button_authlib).setVisibility(View.GONE);

            // Targets this same class with FLAG_ACTIVITY_SINGLE_TOP, so a tag found while this
            // screen is on top reaches onNewIntent of this instance instead of starting a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(
					mSelf,
					0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
					0);
			IntentFilter tech = new IntentFilter(
					NfcAdapter.ACTION_TECH_DISCOVERED);
			IntentFilter[] filter = new IntentFilter[] { tech };
			// Each inner array is one alternative, so a tag supporting any one of NdefFormatable,
			// NfcF or Ndef is dispatched here.
			String[][] techLists = new String[][] {
					new String[] { NdefFormatable.class.getName() },
					new String[] { NfcF.class.getName() },
					new String[] { Ndef.class.getName() } };
			mNfcAdapter.enableForegroundDispatch(mSelf, pendingIntent, filter,
					techLists);
		}
	}

    @Override
    protected void onPause() {
		super.onPause();

        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            // Foreground dispatch may only be active while the activity is resumed, so it is
            // turned off here as the pair of the call in onResume.
            mNfcAdapter.disableForegroundDispatch(mSelf);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// NFC設定画面へ移った場合は、戻った時のonResumeで再確認するため残す
		if (mNfcSetting) {
			// Cleared so that the next onStop, after returning from settings, does the cleanup and
			// finishes.
			mNfcSetting = false;
			return;
		}
		
        //各種変数を破棄
        sStaticSelf = null;
        sIdm = null;
        sLogo = null;
        sVersion = null;
        sListener = null;

		finish();
	}

	/**
	 * 設定データセットメソッド
	 * @param idm
	 *            認証済みのidm
	 * @param logo
	 *            ロゴ画像
	 * @param version
	 *            バージョン
	 * @param listener
	 *            コールバック
	 */
    public static void setRegistNfcParameter(String[] idm, Drawable logo,
			String version, RegistNfcListener listener) {
        // The values are kept by reference; a successful registration replaces the IDm array with
        // a new one rather than changing the caller's.
        setIdm(idm);
		setLogo(logo);
		setVersion(version);
		setListener(listener);
	}

	private static void setIdm(String[] idm) {
		sIdm = idm;
	}

	private static void setLogo(Drawable logo) {
		sLogo = logo;
	}

	private static void setVersion(String version) {
		sVersion = version;
	}

	private static void setListener(RegistNfcListener listener) {
		sListener = listener;
	}

	/**
	 * Nfcのタグを検知した際に呼び出される
	 */
    @Override
    public void onNewIntent(Intent intent) {
        // インテントのアクションを取得
        String action = intent.getAction();
        // A tag is ignored while a confirm dialog is showing or while the window lacks focus.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            // ダイアログが表示されていない場合
			if (mDialog == null || !mDialog.isShowing()) {
				// フォアグランドの場合
				if(mSelf.hasWindowFocus()){
					// 端末のIDを取得する
                    final String idm = String.valueOf(UtilAuth.getIdm(intent));

					if (idm != null) {
                        // The read IDm is compared case-insensitively with every registered IDm; a
                        // match shows a toast and opens no dialog, and sIdm must be non-null here.
                        for (String aSIdm : sIdm) {
                            if (idm.equalsIgnoreCase(aSIdm)) {
								// 登録済みのIDMの場合はトースト表示
								UtilAuth.showToast(
										getString(R.string.nfc_registed_authlib),
										mSelf);

								return;
							}
						}

						// Handler型オブジェクト生成
						final Handler handler = new Handler();

						// ダイアログ生成
                        LayoutInflater inflater = (LayoutInflater) getSystemService(
                                LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(
                                R.layout.message_dialog_authlib,
                                (ViewGroup) findViewById(R.id.layout_root_authlib));

						((TextView) layout.findViewById(R.id.title_authlib))
								.setText(getString(R.string.nfc_add_authlib));
                        ((TextView) layout.findViewById(R.id.message_authlib))
                                .setText(getString(
                                        R.string.regist_authlib,
                                        idm));
						layout.findViewById(R.id.add_authlib)
								.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										new Thread(new Runnable() {
											
											@Override
											public void run() {
												// Queued before the listener call, so the dialog
												// closes as soon as the worker starts rather than
												// after the result.
												handler.post(new Runnable() {
													
													@Override
													public void run() {
														UtilAuth
																.cancelProgressDiarog();

														mDialog.dismiss();
													}
												});

												// ID登録(サーバーを待つため、このワーカースレッドで呼ぶ)
												final boolean isRegist = sListener
														.onRegistNfc(idm);
												// コールバックでIDM登録できた場合
												if (isRegist) {
													// The append is posted through the handler, so sIdm
													// is replaced on the UI thread and never from the
													// worker.
													handler.post(new Runnable() {

														@Override
														public void run() {
															// 画面が閉じられた後(onStopで破棄済み)は記録しない
															if (sIdm == null) {
																return;
															}
															// The array is rebuilt with the new IDm at the end:
															// two registered IDms become three, so presenting
															// the same tag again gives the already-registered
															// toast.
															List<String> idmArray = new ArrayList<String>();
		                                                    for (int i = 0; i < sIdm.length; i++) {
		                                                        idmArray.add(sIdm[i]);
															}
															idmArray.add(idm);
															sIdm = idmArray
																	.toArray(new String[idmArray
																			.size()]);
														}
													});
												} else {
													// コールバックでIDM登録できなかった場合
													// UI操作
													handler.post(new Runnable() {
														
														@Override
														public void run() {
															// On failure the IDm is not added, so the same tag
															// opens the dialog again when next presented.
															UtilAuth
																	.cancelProgressDiarog();

															mDialog.dismiss();
														}
													});
												}
											}
										}).start();
									}
								});
						layout.findViewById(R.id.close_authlib)
								.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// Closing only dismisses the dialog; the listener is not
										// called.
										mDialog.dismiss();
									}
								});

						// インスタンスを生成
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
								mSelf);

						// ダイアログのレイアウトを設定
						dialogBuilder.setView(layout);

						// ダイアログの作成
						mDialog = dialogBuilder.create();

						// ダイアログの表示
						mDialog.show();
						return;
					}
				}
			}
        }
    }

	/**
	 * 近距離無線登録画面終了メソッド
	 */
	public static void closeRegistNfc() {
		// Calls UtilAuth.cancelProgressDiarog whether or not a screen is open, then finishes the
		// open one.
		UtilAuth.cancelProgressDiarog();

		// Null once onStop has run (the screen was left), and then already finished.
		if (sStaticSelf != null) {
			sStaticSelf.finish();
		}
	}
	
	/**
	 * 
	 * @return
	 *         戻り値は {@link Activity}
	 */
	public static Activity getActivity() {
		// The WeakReference is read at once, so this returns the current sStaticSelf itself, or
		// null after onStop.
		return new WeakReference<Activity>(sStaticSelf).get();
	}


    /**
     * NFC登録後に呼び出されるコールバック
     */
    public interface RegistNfcListener {
        /**
         * idmの登録時に呼ばれるコールバックメソッド
         *
         * @param idm
         *            登録idm
         */
        boolean onRegistNfc(String idm);
    }
}
