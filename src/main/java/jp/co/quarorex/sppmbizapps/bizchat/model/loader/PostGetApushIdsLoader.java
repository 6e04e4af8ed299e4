/*
 * Posts a PostGetApushIds request built from the Context alone and returns its PostResult, or null
 * if UnsupportedEncodingException is thrown.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetApushIds;

public class PostGetApushIdsLoader extends PostTaskLoader {

    public PostGetApushIdsLoader(Context context) {
        super(context);
    }

    @Override
    public PostResult loadInBackground() {
        PostResult result = null;
        try {
            // Only the Context is passed. This loader builds no PostParameter and adds no
            // parameters of its own.
            PostGetApushIds connect = new PostGetApushIds(getContext());
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
