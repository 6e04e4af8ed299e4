/*
 * Posts a comment with an attached file through PostSendCmtFile on a background thread and returns
 * its PostResult. The text fields go into a PostParameter, each only when non-empty. The File is
 * handed to the request object separately and is not checked here. Here post is called with a
 * string argument rather than with none.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostSendCmtFile;

/**
 * コメント（ファイルアップロード付き）を追加するLoader
 *
 */
public class PostSendCmtFileLoader extends PostTaskLoader {

	/** トークID */
	private String talk_id;
	/** ファイル */
	private File file;
	/** ロケーション */
	private String location;
	/** 親コメントID */
	private String parent_id;
	/** DMユーザーIDカンマ区切り */
	private String to_user_ids;

	//----------------------------------------------------------------
	// コンストラクタ
	//----------------------------------------------------------------

	public PostSendCmtFileLoader(Context context) {
		super(context);
	}

	/**
	 * to_user_ids is one comma-separated string, for example "12,34", and it is passed on as is.
	 */
	public PostSendCmtFileLoader(Context context, String talk_id, File file, String location, String parent_id, String to_user_ids) {
		super(context);
		
		this.talk_id = talk_id;
		this.file = file;
		this.location = location;
		this.parent_id = parent_id;
		this.to_user_ids = to_user_ids;
	}

	//----------------------------------------------------------------
	// ファイルをPOST
	//----------------------------------------------------------------

	@Override
	public PostResult loadInBackground() {
		PostResult result = null;
		try {

			PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
			// Only non-empty fields are added, so with just talk_id set the other three are left
			// out.
			if (!TextUtils.isEmpty(talk_id)) {
				builder.put("talk_id", talk_id);
			}
			if (!TextUtils.isEmpty(location)) {
				builder.put("location", location);
			}
			if (!TextUtils.isEmpty(parent_id)) {
				builder.put("parent_id", parent_id);
			}
			if (!TextUtils.isEmpty(to_user_ids)) {
				builder.put("to_user_ids", to_user_ids);
			}
			PostParameter parameter = new PostParameter(builder);
			// file goes straight to the request constructor, so a null file is not filtered the
			// way the text fields are.
			PostSendCmtFile connect = new PostSendCmtFile(getContext(), parameter, file);
			result = connect.post("type_send_file");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
}
