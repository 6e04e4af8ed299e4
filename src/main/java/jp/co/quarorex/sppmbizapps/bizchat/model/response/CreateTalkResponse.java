/*
 * Holds the single TalkInfo returned when a talk is created, through a plain getter and setter
 * with no checks.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;

/**
 * トーク作成APIで使用するレスポンス情報のモデルクラス
 */

public class CreateTalkResponse {
    private TalkInfo Talk;

    public TalkInfo getTalk() {
        return Talk;
    }

    public void setTalk(TalkInfo talk) {
        Talk = talk;
    }
}
