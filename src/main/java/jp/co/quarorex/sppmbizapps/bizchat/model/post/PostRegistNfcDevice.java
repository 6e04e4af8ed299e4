/*
 * Builds the request for Constant.SERVER_API.REGIST_NFC_DEVICE. It turns an optional PostParameter
 * into a URL-encoded form body and gives the superclass that body's size in UTF-8 bytes.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostRegistNfcDevice extends PostExecutor {

    private PostParameter mParam;

    /**
     * mParam stays null here, which makes buildPostData return "".
     */
    public PostRegistNfcDevice(Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.REGIST_NFC_DEVICE));
    }

    public PostRegistNfcDevice(Context context, PostParameter param) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.REGIST_NFC_DEVICE));
        mParam = param;
    }

    @Override
    protected int getContentLength(String postData) throws UnsupportedEncodingException {
        // Byte length, not char count: "あ" is one char but three UTF-8 bytes.
        return postData.getBytes("UTF-8").length;
    }

    @Override
    protected String buildPostData() throws Exception{
        // A null parameter gives an empty body instead of a NullPointerException below.
        if (mParam == null) return "";

        StringBuilder postDataSb = new StringBuilder();
        Map<String, String> map = mParam.getParam();
        for (Map.Entry<String, String> entry : map.entrySet()) { // Map を一つずつ取り出す.
            // Adds "&" before each pair except the first, so there is no leading or trailing
            // separator.
            if (!TextUtils.isEmpty(postDataSb)){
                postDataSb.append("&");
            }
            // Only values are encoded; a space becomes "+", as in "nfc_idm=a+b".
            postDataSb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return postDataSb.toString();
    }
}
