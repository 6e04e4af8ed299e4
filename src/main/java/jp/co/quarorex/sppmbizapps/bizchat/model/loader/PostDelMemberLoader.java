/*
 * Sends a request that removes users from a talk and returns the server's PostResult. The talk_id
 * and user_id_list given to the constructor become request parameters in loadInBackground, which
 * then posts them through a PostDelMember connection.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostDelMember;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

public class PostDelMemberLoader extends PostTaskLoader {

    private String talk_id;
    private String user_id_list;

    /**
     * Both fields stay null, so the request is posted with no talk_id or user_id_list.
     */
    public PostDelMemberLoader(Context context) {
        super(context);
    }

    public PostDelMemberLoader(Context context, String talk_id, String user_id_list) {
        super(context);
        this.talk_id = talk_id;
        this.user_id_list = user_id_list;
    }

    @Override
    public PostResult loadInBackground() {
        // Stays null when UnsupportedEncodingException is caught, so the caller gets null rather
        // than a PostResult.
        PostResult result = null;
        try {
            PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
            if (!TextUtils.isEmpty(this.talk_id)) {
                builder.put("talk_id", this.talk_id);
            }
            // A null or "" list is left out, not sent empty; user_id_list is passed on as one
            // string exactly as given.
            if (!TextUtils.isEmpty(this.user_id_list)) {
                builder.put("user_id_list", this.user_id_list);
            }

            PostParameter parameter = new PostParameter(builder);
            PostDelMember connect = new PostDelMember(getContext(), parameter);
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
