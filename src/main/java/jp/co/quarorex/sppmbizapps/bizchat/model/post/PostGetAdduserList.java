/*
 * Posts a user-list request to Constant.SERVER_API.GET_USER_LIST. The form body is built from an
 * optional PostParameter's map, and Content-Length is counted in UTF-8 bytes.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

/**
 * 他ユーザー取得のPostを行うExecuter。
 *
 */
public class PostGetAdduserList extends PostExecutor {

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト。
     * @throws UnsupportedEncodingException UnsupportedEncodingException。
     */
    public PostGetAdduserList(final Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.GET_USER_LIST));
    }

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト。
     * @param param 他ユーザー取得のパラメーター。
     * @throws UnsupportedEncodingException UnsupportedEncodingException。
     */
    public PostGetAdduserList(final Context context, final PostParameter param) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.GET_USER_LIST));
        mParam = param;
    }

    /**
     * Null when the one-argument constructor is used, which makes buildPostData return an empty
     * body.
     */
    private PostParameter mParam;

    @Override
    protected String buildPostData() throws Exception {
        if (mParam == null) {
            return "";
        }

        // Joins entries as key=value separated by '&', in the map's iteration order. Only values
        // are URL-encoded, so {q: "a b"} gives "q=a+b".
        StringBuilder sb = new StringBuilder();
        Map<String, String> param = mParam.getParam();
        for (Map.Entry<String, String> entry : param.entrySet()) {
            if (!TextUtils.isEmpty(sb)) {
                sb.append("&");
            }
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue(), UTF_8));
        }
        return sb.toString();

    }

    @Override
    protected int getContentLength(String postData) throws UnsupportedEncodingException {
        // Counts encoded bytes rather than chars, so a key with non-ASCII text adds all of its
        // UTF-8 bytes.
        return postData.getBytes(UTF_8).length;
    }
}
