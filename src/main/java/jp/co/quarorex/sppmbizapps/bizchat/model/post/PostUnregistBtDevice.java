/*
 * Builds the request for Constant.SERVER_API.UNREGIST_BT_DEVICE. An optional PostParameter is
 * encoded as key=value pairs joined by "&", with each value URL-encoded in UTF-8, and the body's
 * length is reported in bytes.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostUnregistBtDevice extends PostExecutor {

    private PostParameter mParam;

    /**
     * With no parameter, mParam stays null and the body is empty.
     */
    public PostUnregistBtDevice(Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.UNREGIST_BT_DEVICE));
    }

    public PostUnregistBtDevice(Context context, PostParameter param) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.UNREGIST_BT_DEVICE));
        mParam = param;
    }

    @Override
    protected int getContentLength(String postData) throws UnsupportedEncodingException {
        // Counts UTF-8 bytes; "é" counts 2 where String.length() gives 1.
        return postData.getBytes("UTF-8").length;
    }

    @Override
    protected String buildPostData() throws Exception{
        if (mParam == null) return "";

        StringBuilder postDataSb = new StringBuilder();
        Map<String, String> map = mParam.getParam();
        for (Map.Entry<String, String> entry : map.entrySet()) { // Map を一つずつ取り出す.
            // Only pairs after the first are preceded by "&".
            if (!TextUtils.isEmpty(postDataSb)){
                postDataSb.append("&");
            }
            // Keys go in unencoded while values are percent-encoded: {bt_addr:"a:b"} yields
            // "bt_addr=a%3Ab".
            postDataSb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return postDataSb.toString();
    }
}
