/*
 * Builds the request for the member list endpoint. The URL comes from
 * Constant.SERVER_API.GET_MEMBER_LIST, and the body joins the PostParameter entries as URL-encoded
 * key=value pairs with "&". buildPostData provides this body to PostExecutor.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

/**
 * メンバー一覧取得のPostを行うExecuter。
 */
public class PostGetMemberList extends PostExecutor {

    private PostParameter mParam;

    public PostGetMemberList(Context context, PostParameter param) throws UnsupportedEncodingException {
        // String.format here has no arguments and returns the constant unchanged when it holds no
        // % sequences.
        super(context, String.format(Constant.SERVER_API.GET_MEMBER_LIST));
        mParam = param;
    }

    @Override
    protected String buildPostData() throws Exception {
        StringBuilder sb = new StringBuilder();
        Map<String, String> map = mParam.getParam();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The builder is empty only before the first pair, which keeps a leading "&" out. For
            // example, {p=1, q=2} gives "p=1&q=2" in map order.
            if (!TextUtils.isEmpty(sb)) {
                sb.append("&");
            }
            // Values are encoded as UTF-8 form data and keys are written raw. For example, "=" in
            // a value becomes "%3D", and a null value makes encode throw.
            sb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), UTF_8));
        }
        return sb.toString();
    }
}
