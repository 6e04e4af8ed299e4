/*
 * Builds the request for Constant.SERVER_API.SEND_CMT_FILE. It carries an optional PostParameter
 * and an optional File. The parameter becomes a URL-encoded form body sized in UTF-8 bytes, and
 * the file is handed to the superclass through buildPostFile.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class PostSendCmtFile extends PostExecutor {

    private PostParameter mParam;
    private File mFile;

    /**
     * Leaves both mParam and mFile null, so the body is empty and buildPostFile returns null.
     */
    public PostSendCmtFile(Context context) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.SEND_CMT_FILE));
    }

    public PostSendCmtFile(Context context, PostParameter param, File file) throws UnsupportedEncodingException {
        super(context, String.format(Constant.SERVER_API.SEND_CMT_FILE));
        mParam = param;
        mFile = file;
    }

    @Override
    protected int getContentLength(String postData) throws UnsupportedEncodingException {
        // Counts bytes, not chars, so non-ASCII text counts as more than one unit.
        return postData.getBytes("UTF-8").length;
    }

    @Override
    protected String buildPostData() throws Exception{
        if (mParam == null) return "";

        StringBuilder postDataSb = new StringBuilder();
        Map<String, String> map = mParam.getParam();
        for (Map.Entry<String, String> entry : map.entrySet()) { // Map を一つずつ取り出す.
            // The separator is added only once a pair is already written.
            if (!TextUtils.isEmpty(postDataSb)){
                postDataSb.append("&");
            }
            // Only the value is encoded; {comment:"x y"} gives "comment=x+y".
            postDataSb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return postDataSb.toString();
    }

    @Override
    protected File buildPostFile() {
        // Returns the File given to the constructor, or null if the one-argument constructor was
        // used.
        return mFile;
    }
}
