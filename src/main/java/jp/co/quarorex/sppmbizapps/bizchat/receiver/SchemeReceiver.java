/*
 * Maps an incoming URL to intent extras. The base receiver fills the intent first, and an
 * open_talk link is then sent to the CommentList screen with the talk id or the user id list
 * attached. The public OPEN_TALK_FROM_ constants build such links once an id string is appended.
 */
package jp.co.quarorex.sppmbizapps.bizchat.receiver;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import jp.co.quarorex.urlschemelibrary.UrlSchemeReceiver;

/**
 * URLscheme で起動された時に Intent に値を設定するレシーバー
 */
public class SchemeReceiver extends UrlSchemeReceiver {

    private static final String BIZCHAT_SCHEME = "sppmBizApps.BizChat://";
    private static final String ACTION_OPEN_TALK = "open_talk";

    public static final String OPEN_TALK_FROM_USER_ID = BIZCHAT_SCHEME + "launch/" + ACTION_OPEN_TALK + "?user_id_list=";
    public static final String OPEN_TALK_FROM_TALK_ID = BIZCHAT_SCHEME + "launch/" + ACTION_OPEN_TALK + "?talk_id=";

    private static final String QUERY_TALK_ID = "talk_id";
    public static final String QUERY_USER_ID_LIST = "user_id_list";
    public static final String QUERY_TARGET_USER_ID = "target_user_id";

    private static final String SCHEME_COMMENT_LIST = "CommentList";

    /**
     * URLSchemeのパスとクエリに応じてIntentに値を設定し、遷移先のスキームを返す
     */
    @Override
    public String setIntent(Uri uri, Intent intent, String[] queryNames, HashMap<String, String> queryValueMap) {
        // Calling super first keeps its extras and its default target, and only open_talk replaces
        // the scheme that is returned.
        String scheme = super.setIntent(uri, intent, queryNames, queryValueMap);
        switch (uri.getLastPathSegment()) {
            case ACTION_OPEN_TALK:
                //トーク詳細に渡すデータをIntentにセットする
                scheme = SCHEME_COMMENT_LIST;
                for (String key : queryNames) {
                    if (key.equals(QUERY_TALK_ID)) {
                        intent.putExtra("talkId", queryValueMap.get(key));
                    } else if (key.equals(QUERY_TARGET_USER_ID) || key.equals(QUERY_USER_ID_LIST)) {
                        // カンマ区切りのユーザIDをString配列に変換する
                        String[] userIdList = queryValueMap.get(key).split(",");
                        if (userIdList.length > 0) {
                            intent.putExtra("user_id_list", userIdList);
                        }
                    }
                }
                // This flag is set for every open_talk link, even one that carries no recognized
                // query.
                intent.putExtra("wake_url_scheme", true);
                break;
            default:
                break;
        }
        return scheme;
    }
}
