/*
 * Requests the read list for a talk through PostGetReadList and returns the PostResult.
 * loadInBackground adds talk_id as a parameter only when it is non-empty, then posts.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetReadList;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

public class PostGetReadListLoader extends PostTaskLoader {

    private String talk_id;

    /**
     * talk_id stays null, so the request goes out without a talk_id.
     */
    public PostGetReadListLoader(Context context) {
        super(context);
    }

    public PostGetReadListLoader(Context context, String talk_id) {
        super(context);
        this.talk_id = talk_id;
    }

    @Override
    public PostResult loadInBackground() {
        // Stays null if UnsupportedEncodingException is caught.
        PostResult result = null;
        try {
            PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
            if (!TextUtils.isEmpty(this.talk_id)) {
                builder.put("talk_id", this.talk_id);
            }

            PostParameter parameter = new PostParameter(builder);
            PostGetReadList connect = new PostGetReadList(getContext(), parameter);
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
