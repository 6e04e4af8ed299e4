/*
 * Builds the request for the project ID endpoint, whose URL comes from
 * Constant.SERVER_API.GET_PROJECT_ID and which sends no parameters.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

/**
 * プロジェクトID取得のPostを行うExecuter。パラメーターはなく、本文は空。
 */
public class PostGetProjectId extends PostExecutor {

    public PostGetProjectId(Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.GET_PROJECT_ID));
    }

    @Override
    protected String buildPostData() throws Exception {
        // The empty body means the endpoint URL alone identifies this request.
        return "";
    }
}
