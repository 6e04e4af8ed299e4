/*
 * Builds the request for Constant.SERVER_API.SET_LOCAL_CLEAR; it carries no parameters, so the
 * body is always empty.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostSetLocalClear extends PostExecutor {

    public PostSetLocalClear(Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.SET_LOCAL_CLEAR));
    }

    @Override
    protected int getContentLength(String postData) throws UnsupportedEncodingException {
        // The body is always "", so this yields 0.
        return postData.getBytes("UTF-8").length;
    }

    @Override
    protected String buildPostData() throws Exception{
        return "";
    }
}
