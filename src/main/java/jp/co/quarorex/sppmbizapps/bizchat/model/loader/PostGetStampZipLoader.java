/*
 * Requests the data for one stamp set, chosen by stamp_set_id, through PostGetStampZip and returns
 * the PostResult. loadInBackground adds stamp_set_id only when it is non-empty, then posts.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetStampZip;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

public class PostGetStampZipLoader extends PostTaskLoader {

    private String stamp_set_id;

    /**
     * stamp_set_id stays null, so it is not sent.
     */
    public PostGetStampZipLoader(Context context) {
        super(context);
    }

    public PostGetStampZipLoader(Context context, String stamp_set_id) {
        super(context);
        this.stamp_set_id = stamp_set_id;
    }

    @Override
    public PostResult loadInBackground() {
        // Returned as null if UnsupportedEncodingException is caught.
        PostResult result = null;
        try {
            PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
            if (!TextUtils.isEmpty(this.stamp_set_id)) {
                builder.put("stamp_set_id", this.stamp_set_id);
            }

            PostParameter parameter = new PostParameter(builder);
            PostGetStampZip connect = new PostGetStampZip(getContext(), parameter);
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
