/*
 * Fetches the talk list through PostGetTalkList on a background thread, passing the paging values
 * as strings, and returns its PostResult. Each of limit and offset is sent only when non-empty, so
 * either one can be omitted on its own.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetTalkList;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

/**
 * トーク一覧を取得するLoader
 *
 */
public class PostGetTalkListLoader extends PostTaskLoader {

	/** limit */
	private String limit;
	/** offset */
	private String offset;

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostGetTalkListLoader(Context context) {
		super(context);
	}

	/**
	 * Both values are kept as strings and passed on unchanged, with no numeric check, so "abc"
	 * would be sent as is.
	 */
	public PostGetTalkListLoader(Context context, String limit, String offset) {
		super(context);
		
		this.limit = limit;
		this.offset = offset;
	}

	//----------------------------------------------------------------
	// POST処理
	//----------------------------------------------------------------

	@Override
	public PostResult loadInBackground() {
		PostResult result = null;
		try {

			PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
			// Each parameter is checked on its own: limit "20" with a null offset sends only
			// limit=20.
			if (!TextUtils.isEmpty(limit)) {
				builder.put("limit", limit);
			}
			if (!TextUtils.isEmpty(offset)) {
				builder.put("offset", offset);
			}
			PostParameter parameter = new PostParameter(builder);
			PostGetTalkList connect = new PostGetTalkList(getContext(), parameter);
			result = connect.post();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
}
