/*
 * Builds the request for Constant.SERVER_API.SET_TOKEN. It turns an optional PostParameter into a
 * URL-encoded form body and reports that body's length in UTF-8 bytes.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostSetToken extends PostExecutor {

    private PostParameter mParam;

    /**
     * mParam stays null, so the body is "".
     */
    public PostSetToken(Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.SET_TOKEN));
    }

    public PostSetToken(Context context, PostParameter param) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.SET_TOKEN));
        mParam = param;
    }

    @Override
    protected int getContentLength(String postData) throws UnsupportedEncodingException {
        // Byte length, which is larger than the char count for non-ASCII text.
        return postData.getBytes("UTF-8").length;
    }

    @Override
    protected String buildPostData() throws Exception{
        // A missing parameter gives an empty body rather than an exception.
        if (mParam == null) return "";

        StringBuilder postDataSb = new StringBuilder();
        Map<String, String> map = mParam.getParam();
        for (Map.Entry<String, String> entry : map.entrySet()) { // Map を一つずつ取り出す.
            if (!TextUtils.isEmpty(postDataSb)){
                // "&" separates pairs and is skipped before the first one.
                postDataSb.append("&");
            }
            // Only values are encoded; {push_token:"a b"} becomes "push_token=a+b".
            postDataSb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return postDataSb.toString();
    }
}
