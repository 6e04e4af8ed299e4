/*
 * Registers a push token through PostSetToken on a background thread and returns its PostResult.
 * The type parameter is fixed to "ANDROID" and is added without a check, while the token is sent
 * only when non-empty.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostSetToken;

/**
 * プッシュトークンを登録するLoader
 *
 */
public class PostSetTokenLoader extends PostTaskLoader {

	/** タイプ */
	private String type = "ANDROID";
	/** プッシュトークン */
	private String push_token;

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostSetTokenLoader(Context context) {
		super(context);
	}

	/**
	 * push_token is the only value the caller supplies; type cannot be changed from outside.
	 */
	public PostSetTokenLoader(Context context, String push_token) {
		super(context);
		
		this.push_token = push_token;
	}
	
	//----------------------------------------------------------------
	// POST処理
	//----------------------------------------------------------------

	@Override
	public PostResult loadInBackground() {
		PostResult result = null;
		try {

			PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
			// type skips the emptiness check, so even after the context-only constructor the
			// request carries type=ANDROID with no push_token.
			builder.put("type", type);
			if (!TextUtils.isEmpty(push_token)) {
				builder.put("push_token", push_token);
			}
			PostParameter parameter = new PostParameter(builder);
			PostSetToken connect = new PostSetToken(getContext(), parameter);
			result = connect.post();

		} catch (UnsupportedEncodingException e) {
			// The failure is only printed, and null is returned.
			e.printStackTrace();
		}
		return result;
	}
}
