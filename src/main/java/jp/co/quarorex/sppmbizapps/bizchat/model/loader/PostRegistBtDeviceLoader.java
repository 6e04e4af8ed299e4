/*
 * Registers a Bluetooth device through PostRegistBtDevice on a background thread and returns its
 * PostResult. The name, address, maker and check_only values are captured at construction, and
 * each is sent only when non-empty. check_only is kept as a string and passed on unchanged.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostRegistBtDevice;

/**
 * Bluetoothデバイスを登録するLoader
 *
 */
public class PostRegistBtDeviceLoader extends PostTaskLoader {

	/** Bluetooth 名 */
	private String bt_name;
	/** Bluetooth アドレス */
	private String bt_addr;
	/** メーカー */
	private String bt_manu;
	/** 確認のみか否か */
	private String check_only;

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostRegistBtDeviceLoader(Context context) {
		super(context);
	}

	/**
	 * Any of the four arguments may be null, and a null one is simply missing from the request.
	 */
	public PostRegistBtDeviceLoader(Context context, String bt_name, String bt_addr, String bt_manu, String check_only) {
		super(context);
		
		this.bt_name = bt_name;
		this.bt_addr = bt_addr;
		this.bt_manu = bt_manu;
		this.check_only = check_only;
	}

	//----------------------------------------------------------------
	// POST処理
	//----------------------------------------------------------------

	@Override
	public PostResult loadInBackground() {
		PostResult result = null;
		try {

			PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
			if (!TextUtils.isEmpty(bt_name)) {
				builder.put("bt_name", bt_name);
			}
			if (!TextUtils.isEmpty(bt_addr)) {
				builder.put("bt_addr", bt_addr);
			}
			if (!TextUtils.isEmpty(bt_manu)) {
				builder.put("bt_manu", bt_manu);
			}
			// Only empty values are skipped, so check_only "false" is still sent; to leave the
			// flag out, pass null or an empty string.
			if (!TextUtils.isEmpty(check_only)) {
				builder.put("check_only", check_only);
			}
			PostParameter parameter = new PostParameter(builder);
			PostRegistBtDevice connect = new PostRegistBtDevice(getContext(), parameter);
			result = connect.post();

		} catch (UnsupportedEncodingException e) {
			// The error is only printed, and the method then returns null.
			e.printStackTrace();
		}
		return result;
	}
}
