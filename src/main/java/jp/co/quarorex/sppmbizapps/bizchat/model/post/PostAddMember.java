/*
 * Sends the entries of a PostParameter to the ADD_MEMBER server path as a URL-encoded form body,
 * with the two overrides giving PostExecutor the body text and its byte length.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostAddMember extends PostExecutor {

	private PostParameter mParam;

	public PostAddMember(Context context) throws UnsupportedEncodingException {
		// With this constructor mParam stays null, so buildPostData returns an empty body.
		super(context, String.format(Constant.SERVER_API.ADD_MEMBER));
	}

	public PostAddMember(Context context, PostParameter param) throws UnsupportedEncodingException {
		super(context, String.format(Constant.SERVER_API.ADD_MEMBER));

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
			// An & goes before every pair but the first; entries a=1 and b="x y" give a=1&b=x+y,
			// in the map's iteration order.
			if (!TextUtils.isEmpty(sb)) {
				sb.append("&");
			}
			sb.append(entry.getKey());
			sb.append("=");
			// Only values are UTF-8 URL-encoded; keys are appended unchanged.
			sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	@Override
	protected int getContentLength(String postData) throws UnsupportedEncodingException {
		// UTF-8 byte count, which differs from postData.length() only if a key holds non-ASCII
		// characters, since values are already percent-encoded.
		return postData.getBytes("UTF-8").length;
	}

}
