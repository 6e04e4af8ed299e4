/*
 * Posts a text comment through PostSendComment on a background thread and returns its PostResult.
 * The talk ID, body, location, parent comment ID and direct-message recipients are captured at
 * construction. Each is added to the parameters only when non-empty. It matches
 * PostSendCmtFileLoader, except that the body is a string parameter instead of an attached file.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostSendComment;

/**
 * コメントを追加するLoader
 *
 */
public class PostSendCommentLoader extends PostTaskLoader {

	/** トークID */
	private String talk_id;
	/** コメント本文 */
	private String comment;
	/** ロケーション */
	private String location;
	/** 親コメントID */
	private String parent_id;
	/** DMユーザーIDカンマ区切り */
	private String to_user_ids;

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostSendCommentLoader(Context context) {
		super(context);
	}

	public PostSendCommentLoader(Context context, String talk_id, String comment, String location, String parent_id, String to_user_ids) {
		super(context);
		
		this.talk_id = talk_id;
		this.comment = comment;
		this.location = location;
		this.parent_id = parent_id;
		this.to_user_ids = to_user_ids;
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
			// An empty comment is not sent at all, so a blank message reaches the request without
			// any comment field.
			if (!TextUtils.isEmpty(comment)) {
				builder.put("comment", comment);
			}
			if (!TextUtils.isEmpty(location)) {
				builder.put("location", location);
			}
			// parent_id and to_user_ids are optional: if both are left null, the comment is sent
			// with neither.
			if (!TextUtils.isEmpty(parent_id)) {
				builder.put("parent_id", parent_id);
			}
			if (!TextUtils.isEmpty(to_user_ids)) {
				builder.put("to_user_ids", to_user_ids);
			}
			PostParameter parameter = new PostParameter(builder);
			PostSendComment connect = new PostSendComment(getContext(), parameter);
			result = connect.post();

		} catch (UnsupportedEncodingException e) {
			// The failure is only printed, so the loader delivers null.
			e.printStackTrace();
		}
		return result;
	}
}
