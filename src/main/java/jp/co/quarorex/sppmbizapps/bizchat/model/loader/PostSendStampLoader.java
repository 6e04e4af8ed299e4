/*
 * Sends a stamp to a talk through PostSendStamp on a background thread and returns its PostResult.
 * A stamp is identified by its set ID together with its file name. These two and the talk ID are
 * each sent only when non-empty.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostSendStamp;

/**
 * スタンプ（コメント）を追加するLoader
 *
 */
public class PostSendStampLoader extends PostTaskLoader {

	/** トークID */
	private String talk_id;
	/** スタンプセットID */
	private String stamp_set_id;
	/** スタンプファイル名 */
	private String file_name;

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostSendStampLoader(Context context) {
		super(context);
	}

	/**
	 * stamp_set_id and file_name are passed separately and sent as two parameters; they are not
	 * joined here.
	 */
	public PostSendStampLoader(Context context, String talk_id, String stamp_set_id, String file_name) {
		super(context);
		
		this.talk_id = talk_id;
		this.stamp_set_id = stamp_set_id;
		this.file_name = file_name;
	}

	//----------------------------------------------------------------
	// POST処理
	//----------------------------------------------------------------

	@Override
	public PostResult loadInBackground() {
		PostResult result = null;
		try {

			PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
			if (!TextUtils.isEmpty(talk_id)) {
				builder.put("talk_id", talk_id);
			}
			// Because empty values are dropped, a missing stamp_set_id still produces a request
			// that carries only talk_id and file_name.
			if (!TextUtils.isEmpty(stamp_set_id)) {
				builder.put("stamp_set_id", stamp_set_id);
			}
			if (!TextUtils.isEmpty(file_name)) {
				builder.put("file_name", file_name);
			}
			PostParameter parameter = new PostParameter(builder);
			PostSendStamp connect = new PostSendStamp(getContext(), parameter);
			result = connect.post();

		} catch (UnsupportedEncodingException e) {
			// The method returns null after this.
			e.printStackTrace();
		}
		return result;
	}
}
