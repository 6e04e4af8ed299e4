/*
 * Builds a form body from a PostParameter for the EDIT_TALK server path and gives PostExecutor
 * that body and its UTF-8 length through two overrides.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostEditTalk extends PostExecutor {

	private PostParameter mParam;

	public PostEditTalk(Context context) throws UnsupportedEncodingException {
		// This constructor keeps mParam null, giving an empty post body.
		super(context, String.format(Constant.SERVER_API.EDIT_TALK));
	}

	public PostEditTalk(Context context, PostParameter param) throws UnsupportedEncodingException {
		super(context, String.format(Constant.SERVER_API.EDIT_TALK));

		mParam = param;
	}

	@Override
	protected String buildPostData() throws Exception {
		if (mParam == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		Map<String, String> map = mParam.getParam();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// The builder is empty only before the first pair, so & appears strictly between
			// pairs: x=1 and y=2 give x=1&y=2.
			if (!TextUtils.isEmpty(sb)) {
				sb.append("&");
			}
			sb.append(entry.getKey());
			sb.append("=");
			// Values are UTF-8 URL-encoded; keys are not, and pairs follow the map's iteration
			// order.
			sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	@Override
	protected int getContentLength(String postData) throws UnsupportedEncodingException {
		// Byte length of the UTF-8 body, which can exceed postData.length() when keys carry
		// non-ASCII text.
		return postData.getBytes("UTF-8").length;
	}

}
