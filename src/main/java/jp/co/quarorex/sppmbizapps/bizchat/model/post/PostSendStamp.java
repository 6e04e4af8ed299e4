/*
 * Builds the request for Constant.SERVER_API.SEND_STAMP. An optional PostParameter becomes a
 * URL-encoded form body, and its length is given to the superclass in UTF-8 bytes.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostSendStamp extends PostExecutor {

    private PostParameter mParam;

    /**
     * Without a parameter, buildPostData returns "".
     */
    public PostSendStamp(Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.SEND_STAMP));
    }

    public PostSendStamp(Context context, PostParameter param) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.SEND_STAMP));
        mParam = param;
    }

    @Override
    protected int getContentLength(String postData) throws UnsupportedEncodingException {
        // Uses the UTF-8 byte count; a two-char value such as "ab" counts 2, while "éé" counts 4.
        return postData.getBytes("UTF-8").length;
    }

    @Override
    protected String buildPostData() throws Exception{
        if (mParam == null) return "";

        StringBuilder postDataSb = new StringBuilder();
        Map<String, String> map = mParam.getParam();
        for (Map.Entry<String, String> entry : map.entrySet()) { // Map を一つずつ取り出す.
            // The builder is empty only before the first pair, so the first pair gets no "&".
            if (!TextUtils.isEmpty(postDataSb)){
                postDataSb.append("&");
            }
            // Only values are encoded; two pairs give, for example, "talk_id=1&stamp_set_id=2", in
            // HashMap order.
            postDataSb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return postDataSb.toString();
    }
}
