/*
 * Fetches a user's icon through PostGetUserImg on a background thread and returns its PostResult.
 * It works like PostGetUserDetailLoader and differs only in the request class that receives the
 * parameters.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetUserImg;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

/**
 * ユーザーアイコンを取得するLoader
 *
 */
public class PostGetUserImgLoader extends PostTaskLoader {

	/** ユーザーID */
	private String user_id;

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostGetUserImgLoader(Context context) {
		super(context);
	}

	public PostGetUserImgLoader(Context context, String user_id) {
		super(context);
		
		this.user_id = user_id;
	}

	//----------------------------------------------------------------
	// POST処理
	//----------------------------------------------------------------

	@Override
	public PostResult loadInBackground() {
		PostResult result = null;
		try {

			PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
			if (!TextUtils.isEmpty(user_id)) {
				// user_id is sent only when it is neither null nor empty.
				builder.put("user_id", user_id);
			}
			PostParameter parameter = new PostParameter(builder);
			PostGetUserImg connect = new PostGetUserImg(getContext(), parameter);
			// Each call of loadInBackground builds a new request from getContext() and the
			// parameters above.
			result = connect.post();

		} catch (UnsupportedEncodingException e) {
			// The encoding failure yields a null result.
			e.printStackTrace();
		}
		return result;
	}
}
