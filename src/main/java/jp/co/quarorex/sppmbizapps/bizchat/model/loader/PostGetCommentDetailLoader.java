/*
 * Fetches detail for one comment, chosen by talk_id and comment_id, through PostGetCommentDetail
 * and returns the PostResult. loadInBackground copies the non-empty fields into a PostParameter
 * and then posts it.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetCommentDetail;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

public class PostGetCommentDetailLoader extends PostTaskLoader {

    private String talk_id;
    private String comment_id;

    /**
     * With this constructor both ids are null, and neither is sent.
     */
    public PostGetCommentDetailLoader(Context context) {
        super(context);
    }

    public PostGetCommentDetailLoader(Context context, String talk_id, String comment_id) {
        super(context);
        this.talk_id = talk_id;
        this.comment_id = comment_id;
    }

    @Override
    public PostResult loadInBackground() {
        // Remains null if UnsupportedEncodingException is thrown, so callers must allow for null.
        PostResult result = null;
        try {
            PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
            if (!TextUtils.isEmpty(this.talk_id)) {
                builder.put("talk_id", this.talk_id);
            }
            // A null or "" comment_id is omitted rather than sent blank, and the same holds for
            // talk_id above.
            if (!TextUtils.isEmpty(this.comment_id)) {
                builder.put("comment_id", this.comment_id);
            }

            PostParameter parameter = new PostParameter(builder);
            PostGetCommentDetail connect = new PostGetCommentDetail(getContext(), parameter);
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
