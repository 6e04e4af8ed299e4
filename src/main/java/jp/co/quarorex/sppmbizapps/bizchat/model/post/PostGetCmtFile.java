/*
 * Builds the request for the comment attachment endpoint. The URL comes from
 * Constant.SERVER_API.GET_CMT_FILE, and the body is the PostParameter map URL-encoded as key=value
 * pairs joined by "&". buildPostData supplies that body to PostExecutor.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

/**
 * コメント添付ファイル取得のPostを行うExecuter。
 */
public class PostGetCmtFile extends PostExecutor {

    private PostParameter mParam;

    public PostGetCmtFile(Context context, PostParameter param) throws UnsupportedEncodingException {
        // String.format with no arguments returns the constant unchanged, as long as it holds no %
        // sequences.
        super(context, String.format(Constant.SERVER_API.GET_CMT_FILE));
        mParam = param;
    }

    @Override
    protected String buildPostData() throws Exception {
        StringBuilder sb = new StringBuilder();
        Map<String, String> map = mParam.getParam();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The "&" goes before every pair except the first, which is detected by the builder
            // still being empty. For example, {a=1, b=2} gives "a=1&b=2" in the map's iteration
            // order.
            if (!TextUtils.isEmpty(sb)) {
                sb.append("&");
            }
            // Only values are encoded and keys are appended as they are. For example, "x y"
            // becomes "x+y", and a null value makes URLEncoder.encode throw.
            sb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), UTF_8));
        }
        return sb.toString();
    }
}
