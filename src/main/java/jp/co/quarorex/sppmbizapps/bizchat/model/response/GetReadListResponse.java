/*
 * Holds the TalkUser describing which users have read a message; the field stays null until the
 * setter assigns it.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkUser;

/**
 * 既読ユーザ取得APIで使用するレスポンス情報のモデルクラス
 */
public class GetReadListResponse {
    private TalkUser TalkUser;

    public TalkUser getTalkUser() {
        return TalkUser;
    }

    public void setTalkUser(TalkUser talkUser) {
        TalkUser = talkUser;
    }
}
