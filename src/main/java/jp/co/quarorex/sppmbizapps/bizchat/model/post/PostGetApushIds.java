/*
 * Requests the APush ID list from Constant.SERVER_API.GET_APUSH_IDS with an empty form body.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

/**
 * APush IDの取得を行うExecuter。
 *
 */
public class PostGetApushIds extends PostExecutor {

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト。
     * @throws UnsupportedEncodingException UnsupportedEncodingException。
     */
    public PostGetApushIds(final Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.GET_APUSH_IDS));
    }

    @Override
    protected String buildPostData() throws Exception {
        // No body is sent, so getContentLength below yields 0 and post writes nothing before
        // reading the reply.
        return "";

    }

    @Override
    protected int getContentLength(String postData) throws UnsupportedEncodingException {
        return postData.getBytes(UTF_8).length;
    }

}
