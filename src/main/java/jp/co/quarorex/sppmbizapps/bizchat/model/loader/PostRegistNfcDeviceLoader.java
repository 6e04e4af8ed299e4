/*
 * Registers an NFC device identifier through PostRegistNfcDevice on a background thread and
 * returns its PostResult. The IDM value and the check_only flag are the only parameters, and each
 * is sent only when non-empty.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostRegistNfcDevice;

/**
 * NFCデバイスを登録するLoader
 *
 */
public class PostRegistNfcDeviceLoader extends PostTaskLoader {

	/** NFC IDM */
	private String nfc_idm;
	/** 確認のみか否か */
	private String check_only;

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostRegistNfcDeviceLoader(Context context) {
		super(context);
	}

	/**
	 * nfc_idm is taken as an already formatted string, and no conversion from raw tag bytes
	 * happens here.
	 */
	public PostRegistNfcDeviceLoader(Context context, String nfc_idm, String check_only) {
		super(context);
		
		this.nfc_idm = nfc_idm;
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
			if (!TextUtils.isEmpty(nfc_idm)) {
				builder.put("nfc_idm", nfc_idm);
			}
			// As with nfc_idm, a null or empty check_only is dropped, while any other text,
			// including "0", is sent unchanged.
			if (!TextUtils.isEmpty(check_only)) {
				builder.put("check_only", check_only);
			}
			PostParameter parameter = new PostParameter(builder);
			PostRegistNfcDevice connect = new PostRegistNfcDevice(getContext(), parameter);
			result = connect.post();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
}
