/*
 * Holds the single TalkInfo returned after a talk is edited; the field stays null until the setter
 * is called.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;

/**
 * トーク編集APIで使用するレスポンス情報のモデルクラス
 */
public class EditTalkResponse {

    private TalkInfo Talk;

    public TalkInfo getTalk() {
        return Talk;
    }

    public void setTalk(TalkInfo Talk) {
        this.Talk = Talk;
    }
}
