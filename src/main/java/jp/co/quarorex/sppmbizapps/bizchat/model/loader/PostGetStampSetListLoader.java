/*
 * Requests a stamp set list through PostGetStampSetList, narrowed by stamp_set_id and limit, and
 * returns the PostResult. loadInBackground adds each non-empty field as a parameter and then
 * posts.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetStampSetList;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

public class PostGetStampSetListLoader extends PostTaskLoader {

    private String stamp_set_id;
    private String limit;

    /**
     * With both fields null, the request carries no parameters.
     */
    public PostGetStampSetListLoader(Context context) {
        super(context);
    }

    public PostGetStampSetListLoader(Context context, String stamp_set_id,String limit) {
        super(context);
        this.stamp_set_id = stamp_set_id;
        this.limit = limit;
    }

    @Override
    public PostResult loadInBackground() {
        // Stays null if UnsupportedEncodingException is thrown.
        PostResult result = null;
        try {
            PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
            if (!TextUtils.isEmpty(this.stamp_set_id)) {
                builder.put("stamp_set_id", this.stamp_set_id);
            }
            // limit is sent as the given string without any numeric check. A null or "" limit is
            // omitted, not replaced with a default.
            if (!TextUtils.isEmpty(this.limit)) {
                builder.put("limit", this.limit);
            }

            PostParameter parameter = new PostParameter(builder);
            PostGetStampSetList connect = new PostGetStampSetList(getContext(), parameter);
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
