/*
 * Sends login credentials and device details through PostLogin on a background thread and returns
 * its PostResult. The four values are fixed at construction and read only in loadInBackground, and
 * each is added to the parameters only when non-empty. Result caching and redelivery come from
 * PostTaskLoader.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostLogin;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

/**
 * ログイン情報を取得するLoader
 *
 */
public class PostLoginLoader extends PostTaskLoader {

	/** ログインID */
	private String login_id;
	/** パスワード */
	private String pass_word;
	/**	端末メーカ */
	private String device_manufacturer;
	/** 端末モデル */
	private String device_model;

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostLoginLoader(Context context) {
		super(context);
	}

	/**
	 * The caller passes in the device maker and model; this class does not read them from the
	 * device itself.
	 */
	public PostLoginLoader(Context context, String login_id, String pass_word, String device_manufacturer, String device_model) {
		super(context);
		
		this.login_id = login_id;
		this.pass_word = pass_word;
		this.device_manufacturer = device_manufacturer;
		this.device_model = device_model;
	}

	//----------------------------------------------------------------
	// POST処理
	//----------------------------------------------------------------

	@Override
	public PostResult loadInBackground() {
		PostResult result = null;
		try {

			PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
			// The four checks are independent: if pass_word is null and login_id is set, the
			// request carries login_id and the device fields but no pass_word.
			if (!TextUtils.isEmpty(login_id)) {
				builder.put("login_id", login_id);
			}
			if (!TextUtils.isEmpty(pass_word)) {
				builder.put("pass_word", pass_word);
			}
			if (!TextUtils.isEmpty(device_manufacturer)) {
				builder.put("device_manufacturer", device_manufacturer);
			}
			if (!TextUtils.isEmpty(device_model)) {
				builder.put("device_model", device_model);
			}
			PostParameter parameter = new PostParameter(builder);
			PostLogin connect = new PostLogin(getContext(), parameter);
			result = connect.post();

		} catch (UnsupportedEncodingException e) {
			// result stays null when this exception is thrown.
			e.printStackTrace();
		}
		return result;
	}
}
