/*
 * Requests one user's details through PostGetUserDetail on a background thread and returns the
 * resulting PostResult. The user ID is the only parameter, and the base PostTaskLoader caches the
 * result and redelivers it on later starts.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetUserDetail;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

/**
 * ユーザー詳細情報を取得するLoader
 *
 */
public class PostGetUserDetailLoader extends PostTaskLoader {

	/** ユーザーID */
	private String user_id;

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostGetUserDetailLoader(Context context) {
		super(context);
	}

	public PostGetUserDetailLoader(Context context, String user_id) {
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
			// A null or empty user_id is not sent, which is the case after the context-only
			// constructor.
			if (!TextUtils.isEmpty(user_id)) {
				builder.put("user_id", user_id);
			}
			PostParameter parameter = new PostParameter(builder);
			PostGetUserDetail connect = new PostGetUserDetail(getContext(), parameter);
			result = connect.post();

		} catch (UnsupportedEncodingException e) {
			// The exception is only printed, so result remains null and that null is what gets
			// delivered.
			e.printStackTrace();
		}
		return result;
	}
}
