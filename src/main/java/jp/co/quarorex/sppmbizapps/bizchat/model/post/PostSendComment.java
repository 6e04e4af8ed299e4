/*
 * Builds the request for Constant.SERVER_API.SEND_COMMENT. It turns an optional PostParameter into
 * a body of key=value pairs joined by "&", with UTF-8 URL-encoded values, and reports the body's
 * size in bytes.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostSendComment extends PostExecutor {

    private PostParameter mParam;

    /**
     * mParam stays null, so the body sent is empty.
     */
    public PostSendComment(Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.SEND_COMMENT));
    }

    public PostSendComment(Context context, PostParameter param) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.SEND_COMMENT));
        mParam = param;
    }

    @Override
    protected int getContentLength(String postData) throws UnsupportedEncodingException {
        // Byte count differs from String.length() for any non-ASCII character.
        return postData.getBytes("UTF-8").length;
    }

    @Override
    protected String buildPostData() throws Exception{
        // Returns early so that getParam is never called on null.
        if (mParam == null) return "";

        StringBuilder postDataSb = new StringBuilder();
        Map<String, String> map = mParam.getParam();
        for (Map.Entry<String, String> entry : map.entrySet()) { // Map を一つずつ取り出す.
            if (!TextUtils.isEmpty(postDataSb)){
                // Every pair after the first is preceded by "&".
                postDataSb.append("&");
            }
            // Keys are appended raw and only values are encoded: {comment:"a&b"} becomes
            // "comment=a%26b".
            postDataSb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return postDataSb.toString();
    }
}
