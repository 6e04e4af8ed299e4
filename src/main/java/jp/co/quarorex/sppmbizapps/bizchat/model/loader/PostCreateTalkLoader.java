/*
 * Creates a talk on the server from a name, a user id list and a type, and returns the server's
 * PostResult. loadInBackground copies each non-empty field into a PostParameter builder, then
 * posts the result through PostCreateTalk.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostCreateTalk;
import jp.co.quarorex.sppmbizapps.bizchat.model.post.PostParameter;

public class PostCreateTalkLoader extends PostTaskLoader {

    private String name;
    private String user_id_list;
    private String type;

    public PostCreateTalkLoader(Context context) {
        super(context);
        // Setting name to "" works the same as leaving it null, because isEmpty skips both, so no
        // name key is sent. user_id_list and type stay null and are skipped too, which makes this
        // request carry no parameters.
        name = "";
    }

    public PostCreateTalkLoader(Context context, String name, String user_id_list, String type) {
        super(context);
        this.name = name;
        this.user_id_list = user_id_list;
        this.type = type;
    }

    @Override
    public PostResult loadInBackground() {
        // Returned as null if building or posting the request throws UnsupportedEncodingException.
        PostResult result = null;
        try {
            PostParameter.ParameterBuilder builder = new PostParameter.ParameterBuilder();
            if (!TextUtils.isEmpty(this.name)) {
                builder.put("name", this.name);
            }
            if (!TextUtils.isEmpty(this.user_id_list)) {
                builder.put("user_id_list", this.user_id_list);
            }
            // For example, name "Team" with a null type sends name and user_id_list (if set) and
            // no type key at all.
            if (!TextUtils.isEmpty(this.type)) {
                builder.put("type", this.type);
            }

            PostParameter parameter = new PostParameter(builder);
            PostCreateTalk connect = new PostCreateTalk(getContext(), parameter);
            result = connect.post();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
