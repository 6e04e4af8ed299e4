/*
 * Fetches a page of comments for a talk through PostGetCommentList and returns the PostResult.
 * loadInBackground builds the parameters from the constructor fields, and previous_flg is the only
 * key that gets a default value. It then posts the request in one call.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetCommentList;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

public class PostGetCommentListLoader extends PostTaskLoader {

    private String talk_id;
    private String comment_id;
    private String previous_flg;
    private String limit;

    /**
     * All four fields stay null, yet the request still carries previous_flg because of the default
     * applied below.
     */
    public PostGetCommentListLoader(Context context) {
        super(context);
    }

    public PostGetCommentListLoader(Context context, String talk_id, String comment_id, String previous_flg, String limit) {
        super(context);
        this.talk_id = talk_id;
        this.comment_id = comment_id;
        this.previous_flg = previous_flg;
        this.limit = limit;
    }

    @Override
    public PostResult loadInBackground() {
        // Stays null if UnsupportedEncodingException is caught during building or posting.
        PostResult result = null;
        try {
            PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
            if (!TextUtils.isEmpty(this.talk_id)) {
                builder.put("talk_id", this.talk_id);
            }

            if (!TextUtils.isEmpty(this.comment_id)) {
                builder.put("comment_id", this.comment_id);
            }

            // previous_flg is the only key that is always sent. A null or "" value becomes "1", so
            // for example previous_flg "0" is sent as 0, while an unset value is sent as 1.
            if (!TextUtils.isEmpty(this.previous_flg)) {
                builder.put("previous_flg", this.previous_flg);
            } else {
                // 未設定の場合は初期値を1にする
                builder.put("previous_flg", "1");
            }

            // limit has no default. When it is empty the key is omitted, and any paging size is
            // left to the server.
            if (!TextUtils.isEmpty(this.limit)) {
                builder.put("limit", this.limit);
            }

            PostParameter parameter = new PostParameter(builder);
            PostGetCommentList connect = new PostGetCommentList(getContext(), parameter);
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
