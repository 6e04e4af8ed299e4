/*
 * Sends a talk ID through PostGetTalkFilePermit on a background thread and returns its PostResult
 * to the loader's caller. Caching, redelivery and cancelling come from PostTaskLoader, so this
 * class only builds the parameters inside loadInBackground.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetTalkFilePermit;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

/**
 * トークファイル取得権限取得Loader
 *
 */
public class PostGetTalkFilePermitLoader extends PostTaskLoader {

	/** トークID */
	private String talk_id;

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostGetTalkFilePermitLoader(Context context) {
		// With this constructor talk_id stays null, so loadInBackground sends no talk_id
		// parameter.
		super(context);
	}

	public PostGetTalkFilePermitLoader(Context context, String talk_id) {
		super(context);
		
		this.talk_id = talk_id;
	}

	//----------------------------------------------------------------
	// POST処理
	//----------------------------------------------------------------

	@Override
	public PostResult loadInBackground() {
		PostResult result = null;
		try {

			PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
			// TextUtils.isEmpty is true for both null and empty strings, so neither is sent as a
			// blank value.
			if (!TextUtils.isEmpty(talk_id)) {
				builder.put("talk_id", talk_id);
			}
			PostParameter parameter = new PostParameter(builder);
			PostGetTalkFilePermit connect = new PostGetTalkFilePermit(getContext(), parameter);
			result = connect.post();

		} catch (UnsupportedEncodingException e) {
			// result stays null here, and a null result leaves PostTaskLoader's cache empty, so
			// the next start loads again.
			e.printStackTrace();
		}
		return result;
	}
}
