/*
 * Sends a talk's id and a name to the server through PostEditTalk and returns the PostResult.
 * loadInBackground builds the parameters from the two constructor fields and posts them in one
 * call.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostEditTalk;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

public class PostEditTalkLoader extends PostTaskLoader {

    private String talk_id;
    private String name;

    /**
     * With no talk_id or name set, the request goes out with no parameters.
     */
    public PostEditTalkLoader(Context context) {
        super(context);
    }

    public PostEditTalkLoader(Context context, String talk_id, String name) {
        super(context);
        this.talk_id = talk_id;
        this.name = name;
    }

    @Override
    public PostResult loadInBackground() {
        // Returned as null if UnsupportedEncodingException is thrown while building or posting.
        PostResult result = null;
        try {
            PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
            if (!TextUtils.isEmpty(this.talk_id)) {
                builder.put("talk_id", this.talk_id);
            }
            // An empty or null name is dropped, so the request then carries only talk_id.
            if (!TextUtils.isEmpty(this.name)) {
                builder.put("name", this.name);
            }

            PostParameter parameter = new PostParameter(builder);
            PostEditTalk connect = new PostEditTalk(getContext(), parameter);
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
