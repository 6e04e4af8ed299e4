/*
 * Caches the last delivered PostResult on behalf of the subclasses, which only supply
 * loadInBackground. A start redelivers the cached result and loads again only when nothing is
 * cached or the content has changed. A reset cancels any load and clears the cache.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.utils.LogUtils;

/**
 * Postタスク用ベースLoader（抽象クラス）
 *
 */
public abstract class PostTaskLoader extends AsyncTaskLoader<PostResult> {
	// Log用タグ
	private final static String TAG = "PostTaskLoader";
	/** データ */
	private PostResult mData;

	//----------------------------------------------------------------
	// コンストラクタ等
	//----------------------------------------------------------------
	public PostTaskLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(PostResult data) {
		LogUtils.i(TAG, "deliverResult");
		// Results that arrive after a reset are dropped instead of being cached or passed on.
		if (isReset()) {
			return;
		}

		mData = data;
		super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		LogUtils.i(TAG, "onStartLoading");
		if (mData != null) {
			deliverResult(mData);
		}

		// A failed load leaves mData null, so every later start runs the request again.
		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		LogUtils.i(TAG, "onStopLoading");
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		LogUtils.i(TAG, "onReset");
		onStopLoading();
		mData = null;
	}
}
