/*
 * Shows the device's paired Bluetooth devices as a list and lets the user register one through a
 * callback. The caller first passes the already registered addresses and a listener through
 * setRegistBleParameter into static fields. onCreate gets the adapter, and onResume fills mBtList
 * with {name, address} pairs and an adapter whose rows are shaded dark gray when already
 * registered. Tapping an unregistered row opens a confirm dialog whose add button calls the
 * listener on a worker thread and, on success, appends the address to the static array on the UI
 * thread. onStop clears the static fields and finishes, so the screen lasts only while visible.
 */
package jp.co.quarorex.authlibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 *
 * BLEデバイスの登録画面Activityクラス
 */
public class RegistBle extends Activity implements OnClickListener {
	/** RegistBleクラスのメンバー変数 */
    private final RegistBle mSelf = this;
	/** BLEアダプター */
	private BluetoothAdapter mBluetoothAdapter;
	/** RegistBleクラスのstaticメンバー変数 */
	private static RegistBle sStaticSelf;
	/** リストビュー */
	private ListView mListView;
	/** ベースリストデータ */
    private List<String[]> mBtList = new ArrayList<>();
	/** メッセージテキスト */
	private TextView mTextView;
	/** 確認ダイアログ */
	private AlertDialog mDialog;
	/** 登録済のBLEデータ */
	private static String[] sBtAddr;
	/**
	 * Called from the add button's worker thread, not the UI thread; it is null until
	 * setRegistBleParameter runs and again after onStop, so the parameters must be set before each
	 * launch.
	 */
	private static RegistBleListener sListener;

	/**
	 * Activityの起動時メソッド
	 * @param savedInstanceState
	 *            保存データ
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.regist_ble_authlib);

        // Lets the static closeRegistBle and getActivity reach the instance that is currently
        // open.
        sStaticSelf = mSelf;
		// 左上の戻るボタンの設定
		findViewById(R.id.back_authlib).setOnClickListener(mSelf);

		// Bluetoothアダプタ取得
        // ※設定次第でnullが返る事があるためnullチェックする
        //   BluetoothManagerはAPI18以上でのみ使用できるので、条件分岐する
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Below API 18 this block is skipped and mBluetoothAdapter keeps its default null; an
            // exception here also leaves it null, and onResume then shows the not-supported text
            // instead of the list.
            try {
				BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
            } catch (Exception e) {
                e.printStackTrace();
                mBluetoothAdapter = null;
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();

		mTextView = (TextView) findViewById(R.id.errorText_authlib);

		mListView = (ListView) findViewById(R.id.bleList_authlib);

		if (mBluetoothAdapter == null) {
			mTextView.setText(getString(R.string.bt_not_support_authlib));
		} else {
			mTextView.setText(getString(R.string.pairing_device_authlib));

			mListView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					// 登録済みBLEデバイスの場合は何もしない
                    for (String aSBtAddr : sBtAddr) {
                        // Index 1 of each mBtList entry is the address, compared
                        // case-insensitively with every registered address, so a tap on a
                        // registered row opens no dialog; sBtAddr must be non-null here.
                        if (mBtList.get(position)[1]
                                .equalsIgnoreCase(aSBtAddr)) {
                            return;
                        }
                    }

					// Handler型オブジェクト生成
					final Handler handler = new Handler();

					// データ取得
                    String[] bleData = ((String) parent.getItemAtPosition(position)).split("\\n");

					// ダイアログ生成
                    LayoutInflater inflater = (LayoutInflater) getSystemService(
                            LAYOUT_INFLATER_SERVICE);
                    // Splitting the row text on the newline gives the labelled name line and the
                    // labelled address line, which the dialog message shows again on two lines.
                    View layout = inflater.inflate(
                            R.layout.message_dialog_authlib,
                            (ViewGroup) findViewById(R.id.layout_root_authlib));

					((TextView) layout.findViewById(R.id.title_authlib))
							.setText(getString(R.string.bt_add_authlib));
                    ((TextView) layout.findViewById(R.id.message_authlib))
                            .setText(getString(
                                    R.string.regist_authlib,
                                    bleData[0] + "\n" + bleData[1]));
					// The add button starts a worker thread, which calls the listener (it waits for
					// the server). The dialog dismissal and the list update are posted through the
					// handler created on the UI thread when the row was tapped.
					layout.findViewById(R.id.add_authlib).setOnClickListener(
							new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											// Queued before the listener is called, so the dialog
											// closes as soon as the worker starts instead of after
											// the result.
											handler.post(new Runnable() {
												
												@Override
												public void run() {
													UtilAuth
															.cancelProgressDiarog();

													mDialog.dismiss();
												}
											});

											// Name and address come from mBtList at the tapped
											// position, which matches the adapter row because both
											// were filled in the same order.
											final boolean isRegist = sListener
													.onRegistBle(
                                                            mBtList.get(position)[0],
                                                            mBtList.get(position)[1]
                                                    );
											// コールバックでBLE登録できた場合
											if (isRegist) {
												// The new address is stored through the handler on
												// the UI thread; the row's shade changes only when
												// the adapter next draws it.
												handler.post(new Runnable() {

													@Override
													public void run() {
														// 画面が閉じられた後(onStopで破棄済み)は記録しない
														if (sBtAddr == null) {
															return;
														}
														// Arrays are fixed-size, so the registered addresses
														// are copied into a list, the new one appended and a
														// new array made: two stored addresses become three,
														// and a later tap on that row returns early.
														List<String> btAddrArray = new ArrayList<>();
		                                                for (int i = 0; i < sBtAddr.length; i++) {
		                                                    btAddrArray.add(sBtAddr[i]);
														}
		                                                btAddrArray.add(mBtList.get(position)[1]);
		                                                sBtAddr = btAddrArray
																.toArray(new String[btAddrArray
																		.size()]);
													}
												});
											} else {
												// コールバックでBLE登録できなかった場合
												// UI操作
												handler.post(new Runnable() {
													
													@Override
													public void run() {
														// The address is not added on failure, so the same
														// row stays tappable.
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
					layout.findViewById(R.id.close_authlib).setOnClickListener(
							new OnClickListener() {
								
								@Override
								public void onClick(View v) {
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
				}
			});

            // ペアリング済みデバイス総取得
            if (mBluetoothAdapter.isEnabled()) {
                // Only bonded devices are listed and no discovery scan is started; each becomes a
                // {name, address} pair.
                Set<BluetoothDevice> deviceList = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : deviceList) {
                    mBtList.add(new String[]{device.getName(), device.getAddress()});
                }

				ArrayAdapter<String> showList = new ArrayAdapter<String>(mSelf,
						R.layout.ble_list_item_authlib) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView, parent);

                        // A row is shaded dark gray if its address matches any registered address,
                        // case-insensitively, and light gray otherwise, stopping at the first
                        // match; with an empty registered array the loop body never runs and the
                        // background is left unset.
                        for (int i = 0; i < sBtAddr.length; i++) {
                            if (mBtList.get(position)[1]
                                    .equalsIgnoreCase(sBtAddr[i])) {
								view.setBackgroundColor(ResourcesCompat
                                        .getColor(RegistBle.this.getResources(), R.color.dark_gray_authlib, null));
								break;
                            } else {
								view.setBackgroundColor(ResourcesCompat
                                        .getColor(RegistBle.this.getResources(), R.color.grey200_authlib, null));
							}
						}

						return view;
					}
				};

				// Rows are added in mBtList order, so an adapter position indexes the same device
				// in mBtList.
				for (int i = 0; i < mBtList.size(); i++) {
                    showList.add(getString(R.string.name_authlib)
                            + mBtList.get(i)[0]
							+ "\n"
							+ getString(R.string.addr_authlib)
							+ mBtList.get(i)[1]);
                }

				mListView.setAdapter(showList);
            } else {
				// With Bluetooth off no adapter is attached, so the list stays empty and only the
				// message asks the user to turn it on.
				mTextView.setText(getString(R.string.bt_use_setting_authlib));
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(mSelf,
				Manifest.permission.ACCESS_COARSE_LOCATION)) {
		} else {
		}
	}

	/**
	 * BLEデバイス登録画面が終了する
	 */
	public static void closeRegistBle() {
		UtilAuth.cancelProgressDiarog();

		// Null once onStop has run (the screen was left), and then already finished.
		if (sStaticSelf != null) {
			sStaticSelf.finish();
		}
	}
	
	/**
	 * 
	 * @return
	 *         戻り値は {@link android.app.Activity}
	 */
	public static Activity getActivity() {
		// The WeakReference is read at once, so this returns the current sStaticSelf itself, or
		// null when no screen is open.
		return new WeakReference<Activity>(sStaticSelf).get();
	}

	/**
	 * 設定データセットメソッド
	 * @param btAddr
	 *            認証済みのBLEアドレス一覧
	 * @param listener
	 *            BLE登録後に呼び出されるコールバック
	 */
	public static void setRegistBleParameter(String[] btAddr,
			RegistBleListener listener) {
		// The array is kept by reference; a successful registration replaces it with a new, longer
		// array, leaving the caller's array unchanged.
		setBtAddr(btAddr);
		setListener(listener);
	}

    private static void setBtAddr(String[] btAddr) {
		sBtAddr = btAddr;
	}

	private static void setListener(RegistBleListener listener) {
		sListener = listener;
	}

	/**
	 * Activityクリック時コールバックメソッド
	 * @param v ビュー
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_authlib) {
			finish();
		}
	}
	
	@Override
	protected void onStop() {
		// Leaving the screen for any reason ends it: the statics and mBtList are cleared and the
		// activity finishes, so a new launch needs setRegistBleParameter again.
		super.onStop();
		
        //各種変数を破棄
        sStaticSelf = null;
		mBtList = null;
		sBtAddr = null;
		sListener = null;

		finish();
	}

	/** BLE登録後に呼び出されるコールバック */
	public interface RegistBleListener {
		/**
		 * onRegistBle
		 * @param name 登録BLE名
		 * @param address 登録BLEアドレス
         */
		boolean onRegistBle(String name, String address);
	}
}
