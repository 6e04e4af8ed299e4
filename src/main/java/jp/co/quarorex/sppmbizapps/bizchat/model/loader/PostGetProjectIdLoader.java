/*
 * Posts a PostGetProjectId request that takes only the Context and returns its PostResult, or null
 * when UnsupportedEncodingException is thrown.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetProjectId;

public class PostGetProjectIdLoader extends PostTaskLoader {

    public PostGetProjectIdLoader(Context context) {
        super(context);
    }

    @Override
    public PostResult loadInBackground() {
        PostResult result = null;
        try {
            // No PostParameter is built here, so this loader adds no parameters to the request.
            PostGetProjectId connect = new PostGetProjectId(getContext());
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
