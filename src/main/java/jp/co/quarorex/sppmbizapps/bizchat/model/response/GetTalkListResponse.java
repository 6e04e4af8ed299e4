/*
 * Holds a single TalkInfo for the talk list result, through a plain getter and setter with no
 * checks.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;

/**
 * トーク一覧取得APIで使用するレスポンス情報のモデルクラス
 */
public class GetTalkListResponse {
    private TalkInfo Talk;

    public TalkInfo getTalk() {
        return Talk;
    }

    public void setTalk(TalkInfo talk) {
        Talk = talk;
    }
}
