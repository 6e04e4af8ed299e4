/*
 * Requests a file by stamp_set_id and file_name through PostGetStampFile and returns the
 * PostResult. loadInBackground puts the non-empty fields into a PostParameter and then posts once.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetStampFile;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

public class PostGetStampFileLoader extends PostTaskLoader {

    private String stamp_set_id;
    private String file_name;

    /**
     * Both fields stay null, so neither key is sent.
     */
    public PostGetStampFileLoader(Context context) {
        super(context);
    }

    public PostGetStampFileLoader(Context context, String stamp_set_id, String file_name) {
        super(context);
        this.stamp_set_id = stamp_set_id;
        this.file_name = file_name;
    }

    @Override
    public PostResult loadInBackground() {
        // Returned as null when UnsupportedEncodingException is caught.
        PostResult result = null;
        try {
            PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
            if (!TextUtils.isEmpty(this.stamp_set_id)) {
                builder.put("stamp_set_id", this.stamp_set_id);
            }
            // For example, stamp_set_id "3" with file_name "" sends only stamp_set_id.
            if (!TextUtils.isEmpty(this.file_name)) {
                builder.put("file_name", this.file_name);
            }

            PostParameter parameter = new PostParameter(builder);
            PostGetStampFile connect = new PostGetStampFile(getContext(), parameter);
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
