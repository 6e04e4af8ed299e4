/*
 * Requests, through PostGetCmtFile, the file identified by talk_id, comment_id and file_type, and
 * returns the PostResult. loadInBackground puts each non-empty field into a PostParameter and then
 * makes one post call.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetCmtFile;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

public class PostGetCmtFileLoader extends PostTaskLoader {

    private String talk_id;
    private String comment_id;
    private String file_type;

    /**
     * Every field stays null here, so the post carries no parameters.
     */
    public PostGetCmtFileLoader(Context context) {
        super(context);
    }

    public PostGetCmtFileLoader(Context context, String talk_id, String comment_id, String file_type) {
        super(context);
        this.talk_id = talk_id;
        this.comment_id = comment_id;
        this.file_type = file_type;
    }

    @Override
    public PostResult loadInBackground() {
        // Returned as null when UnsupportedEncodingException is caught, not a PostResult.
        PostResult result = null;
        try {
            PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
            if (!TextUtils.isEmpty(this.talk_id)) {
                builder.put("talk_id", this.talk_id);
            }
            if (!TextUtils.isEmpty(this.comment_id)) {
                builder.put("comment_id", this.comment_id);
            }
            // Each key is added independently. For example, talk_id "5", comment_id "" and
            // file_type "img" send talk_id and file_type but no comment_id.
            if (!TextUtils.isEmpty(this.file_type)) {
                builder.put("file_type", this.file_type);
            }

            PostParameter parameter = new PostParameter(builder);
            PostGetCmtFile connect = new PostGetCmtFile(getContext(), parameter);
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
