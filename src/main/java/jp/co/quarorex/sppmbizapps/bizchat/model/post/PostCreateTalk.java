/*
 * Turns a PostParameter into a URL-encoded form body for the CREATE_TALK server path, and
 * overrides PostExecutor to supply that body and its UTF-8 byte length.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostCreateTalk extends PostExecutor {

	private PostParameter mParam;

	public PostCreateTalk(Context context) throws UnsupportedEncodingException {
		// Leaves mParam null, so the request body built later is empty.
		super(context, String.format(Constant.SERVER_API.CREATE_TALK));
	}

	public PostCreateTalk(Context context, PostParameter param) throws UnsupportedEncodingException {
		super(context, String.format(Constant.SERVER_API.CREATE_TALK));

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
			// Separators are added only once the builder holds text, so a single entry k=v yields
			// "k=v" with no leading &.
			if (!TextUtils.isEmpty(sb)) {
				sb.append("&");
			}
			sb.append(entry.getKey());
			sb.append("=");
			// Values pass through URLEncoder with UTF-8, turning a space into + and & into %26;
			// keys are written raw.
			sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	@Override
	protected int getContentLength(String postData) throws UnsupportedEncodingException {
		// Measured in bytes rather than chars, because the length must match the encoded body, not
		// the Java string.
		return postData.getBytes("UTF-8").length;
	}

}
