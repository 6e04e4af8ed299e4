/*
 * Registers an APush token and URL through PostSetApush on a background thread and returns its
 * PostResult. Both values are fixed at construction, and each is added to the parameters only when
 * non-empty.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostSetApush;

/**
 * APushデバイスを登録するLoader
 *
 */
public class PostSetApushLoader extends PostTaskLoader {

	/** APushトークン */
	private String apush_token;
	/**	APush URL */
	private String apush_url;

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostSetApushLoader(Context context) {
		super(context);
	}

	/**
	 * apush_url is a plain string here and is not parsed or validated before it is sent.
	 */
	public PostSetApushLoader(Context context, String apush_token, String apush_url) {
		super(context);
		
		this.apush_token = apush_token;
		this.apush_url = apush_url;
	}

	//----------------------------------------------------------------
	// POST処理
	//----------------------------------------------------------------

	@Override
	public PostResult loadInBackground() {
		PostResult result = null;
		try {

			PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
			if (!TextUtils.isEmpty(apush_token)) {
				builder.put("apush_token", apush_token);
			}
			// A token without a URL is still posted, with only apush_token in the parameters.
			if (!TextUtils.isEmpty(apush_url)) {
				builder.put("apush_url", apush_url);
			}
			PostParameter parameter = new PostParameter(builder);
			PostSetApush connect = new PostSetApush(getContext(), parameter);
			result = connect.post();

		} catch (UnsupportedEncodingException e) {
			// result remains null and is returned as such.
			e.printStackTrace();
		}
		return result;
	}
}
