/*
 * Posts a PostGetSettings request built from the Context alone and returns its PostResult, or null
 * if UnsupportedEncodingException is thrown.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetSettings;

public class PostGetSettingsLoader extends PostTaskLoader {

    public PostGetSettingsLoader(Context context) {
        super(context);
    }

    @Override
    public PostResult loadInBackground() {
        PostResult result = null;
        try {
            // No parameters are added here, and only the Context reaches the request object.
            PostGetSettings connect = new PostGetSettings(getContext());
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
