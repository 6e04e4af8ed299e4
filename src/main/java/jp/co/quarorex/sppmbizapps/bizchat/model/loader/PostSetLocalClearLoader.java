/*
 * Sends the local-clear request through PostSetLocalClear on a background thread and returns its
 * PostResult. It takes no parameters, so the request is built from the context alone.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostSetLocalClear;

/**
 * ローカルクリアをセットするLoader
 *
 */
public class PostSetLocalClearLoader extends PostTaskLoader {

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostSetLocalClearLoader(Context context) {
		super(context);
	}

	//----------------------------------------------------------------
	// POST処理
	//----------------------------------------------------------------

	@Override
	public PostResult loadInBackground() {
		PostResult result = null;
		try {

			// No PostParameter is built here, and each call of loadInBackground creates a new
			// request object.
			PostSetLocalClear connect = new PostSetLocalClear(getContext());
			result = connect.post();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
}
