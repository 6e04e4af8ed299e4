/*
 * Asks PostGetTalkImg for a talk's image on a background thread and returns its PostResult. The
 * talk ID is the only parameter, and PostTaskLoader handles delivery and caching of the result.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetTalkImg;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

/**
 * トーク画像ファイルをダウンロードするLoader
 *
 */
public class PostGetTalkImgLoader extends PostTaskLoader {

	/** トークID */
	private String talk_id;

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostGetTalkImgLoader(Context context) {
		super(context);
	}

	public PostGetTalkImgLoader(Context context, String talk_id) {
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
			// A null or empty talk_id means the parameter is left out entirely.
			if (!TextUtils.isEmpty(talk_id)) {
				builder.put("talk_id", talk_id);
			}
			PostParameter parameter = new PostParameter(builder);
			PostGetTalkImg connect = new PostGetTalkImg(getContext(), parameter);
			// The request object is created fresh on every load, from the loader's context and the
			// parameters just built.
			result = connect.post();

		} catch (UnsupportedEncodingException e) {
			// The failure is only printed, so the method returns null.
			e.printStackTrace();
		}
		return result;
	}
}
