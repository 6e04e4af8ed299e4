/*
 * Builds the request for Constant.SERVER_API.LOGIN. It holds an optional PostParameter. When the
 * superclass asks, it turns that parameter into a form body of key=value pairs joined by "&" and
 * reports the body's size in UTF-8 bytes.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostLogin extends PostExecutor {

    private PostParameter mParam;

    /**
     * Leaves mParam null, so buildPostData returns an empty body.
     */
    public PostLogin(Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.LOGIN));
    }

    public PostLogin(Context context, PostParameter param) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.LOGIN));
        mParam = param;
    }

    @Override
    protected int getContentLength(String postData) throws UnsupportedEncodingException {
        // Counts bytes rather than chars: "é" is one char but two UTF-8 bytes.
        return postData.getBytes("UTF-8").length;
    }

    @Override
    protected String buildPostData() throws Exception{
        if (mParam == null) return "";

        StringBuilder postDataSb = new StringBuilder();
        Map<String, String> map = mParam.getParam();
        for (Map.Entry<String, String> entry : map.entrySet()) { // Map を一つずつ取り出す.
            // The builder is empty only before the first pair, so "&" goes in front of every later
            // pair.
            if (!TextUtils.isEmpty(postDataSb)){
                postDataSb.append("&");
            }
            // Only the value is URL-encoded; a value of "a b" for login_id gives "login_id=a+b".
            postDataSb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return postDataSb.toString();
    }
}
