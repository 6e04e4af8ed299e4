/*
 * Asks the server, through PostGetAdduserList, for a user list filtered by talk_id and search_word
 * and paged by limit and offset. loadInBackground adds each non-empty field as a parameter, posts
 * the request and returns the PostResult.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostGetAdduserList;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

public class PostGetAdduserListLoader extends PostTaskLoader {

    private String talk_id;
    private String search_word;
    /**
     * limit and offset are kept as strings and sent unchanged. No numeric check is done here, so
     * "20" and "abc" are passed on in the same way.
     */
    private String limit;
    private String offset;

    public PostGetAdduserListLoader(Context context) {
        super(context);
    }

    public PostGetAdduserListLoader(Context context, String talk_id, String search_word, String limit, String offset) {
        super(context);
        this.talk_id = talk_id;
        this.search_word = search_word;
        this.limit = limit;
        this.offset = offset;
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
            if (!TextUtils.isEmpty(this.search_word)) {
                builder.put("search_word", this.search_word);
            }
            if (!TextUtils.isEmpty(this.limit)) {
                builder.put("limit", this.limit);
            }
            // Example: limit "20" with offset "" sends limit=20 and no offset key, along with
            // talk_id and search_word if they are set.
            if (!TextUtils.isEmpty(this.offset)) {
                builder.put("offset", this.offset);
            }

            PostParameter parameter = new PostParameter(builder);
            PostGetAdduserList connect = new PostGetAdduserList(getContext(), parameter);
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
