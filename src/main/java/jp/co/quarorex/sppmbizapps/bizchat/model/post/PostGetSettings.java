/*
 * Builds the request for the admin settings endpoint, whose URL comes from
 * Constant.SERVER_API.GET_SETTINGS and which sends no parameters.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

/**
 * 管理者設定取得のPostを行うExecuter。パラメーターはなく、本文は空。
 */
public class PostGetSettings extends PostExecutor {

    public PostGetSettings(Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.GET_SETTINGS));
    }

    @Override
    protected String buildPostData() throws Exception {
        // An empty body is sent, so only the endpoint URL distinguishes this request.
        return "";
    }
}
