/*
 * Holds the single TalkInfo returned for a talk's details, through a plain getter and setter with
 * no checks.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;

/**
 * トーク詳細取得APIで使用するレスポンス情報のモデルクラス
 */
public class GetTalkDetailResponse {

    private TalkInfo Talk;

    public TalkInfo getTalk() {
        return Talk;
    }

    public void setTalk(TalkInfo talk) {
        Talk = talk;
    }
}
