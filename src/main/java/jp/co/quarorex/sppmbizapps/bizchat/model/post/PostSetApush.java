/*
 * Builds the request for Constant.SERVER_API.SET_APUSH. It encodes an optional PostParameter as
 * key=value pairs joined by "&", with UTF-8 URL-encoded values, and sizes the body in bytes.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostSetApush extends PostExecutor {

    private PostParameter mParam;

    /**
     * mParam is left null, which gives an empty body.
     */
    public PostSetApush(Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.SET_APUSH));
    }

    public PostSetApush(Context context, PostParameter param) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.SET_APUSH));
        mParam = param;
    }

    @Override
    protected int getContentLength(String postData) throws UnsupportedEncodingException {
        // Counts bytes, not chars; "é" counts as 2.
        return postData.getBytes("UTF-8").length;
    }

    @Override
    protected String buildPostData() throws Exception{
        if (mParam == null) return "";

        StringBuilder postDataSb = new StringBuilder();
        Map<String, String> map = mParam.getParam();
        for (Map.Entry<String, String> entry : map.entrySet()) { // Map を一つずつ取り出す.
            // Puts "&" between pairs, never before the first.
            if (!TextUtils.isEmpty(postDataSb)){
                postDataSb.append("&");
            }
            // Values are encoded, keys are not: {apush_url:"a/b"} gives "apush_url=a%2Fb".
            postDataSb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return postDataSb.toString();
    }
}
