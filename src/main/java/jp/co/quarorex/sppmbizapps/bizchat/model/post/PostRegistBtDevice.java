/*
 * Builds the request for Constant.SERVER_API.REGIST_BT_DEVICE. An optional PostParameter is
 * encoded as key=value pairs joined by "&", with each value URL-encoded in UTF-8. The body's
 * length is reported in bytes.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostRegistBtDevice extends PostExecutor {

    private PostParameter mParam;

    /**
     * With no parameter, mParam stays null and the body is empty.
     */
    public PostRegistBtDevice(Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.REGIST_BT_DEVICE));
    }

    public PostRegistBtDevice(Context context, PostParameter param) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.REGIST_BT_DEVICE));
        mParam = param;
    }

    @Override
    protected int getContentLength(String postData) throws UnsupportedEncodingException {
        // Counts UTF-8 bytes, which exceeds String.length() for non-ASCII text.
        return postData.getBytes("UTF-8").length;
    }

    @Override
    protected String buildPostData() throws Exception{
        if (mParam == null) return "";

        StringBuilder postDataSb = new StringBuilder();
        Map<String, String> map = mParam.getParam();
        for (Map.Entry<String, String> entry : map.entrySet()) { // Map を一つずつ取り出す.
            // Skips the separator only for the first pair.
            if (!TextUtils.isEmpty(postDataSb)){
                postDataSb.append("&");
            }
            // Keys go in as given and values are percent-encoded: {bt_name:"a&b"} yields
            // "bt_name=a%26b".
            postDataSb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return postDataSb.toString();
    }
}
