/*
 * Serializes a PostParameter as key=value pairs for the DEL_MEMBER server path and reports the
 * body's byte length, through PostExecutor's two overridden hooks.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostDelMember extends PostExecutor {

	private PostParameter mParam;

	public PostDelMember(Context context) throws UnsupportedEncodingException {
		// No parameters are stored here, so buildPostData sends an empty string.
		super(context, String.format(Constant.SERVER_API.DEL_MEMBER));
	}

	public PostDelMember(Context context, PostParameter param) throws UnsupportedEncodingException {
		super(context, String.format(Constant.SERVER_API.DEL_MEMBER));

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
			// Adds & between pairs only; two entries id=7 and n="a b" become id=7&n=a+b.
			if (!TextUtils.isEmpty(sb)) {
				sb.append("&");
			}
			sb.append(entry.getKey());
			sb.append("=");
			// Each value is URL-encoded as UTF-8, while keys are appended unchanged, so keys must
			// already be form-safe.
			sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	@Override
	protected int getContentLength(String postData) throws UnsupportedEncodingException {
		// Returns bytes, not chars; a non-ASCII key would make the two counts differ.
		return postData.getBytes("UTF-8").length;
	}

}
