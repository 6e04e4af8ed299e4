/*
 * Holds the StampInfo describing a stamp set, through a plain getter and setter; the field is null
 * until set.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.StampInfo;

/**
 * スタンプセット取得APIで使用するレスポンス情報のモデルクラス
 */
public class GetStampSetListResponse {
    private StampInfo StampSet;

    public StampInfo getStampSet() {
        return StampSet;
    }

    public void setStampSet(StampInfo stampSet) {
        StampSet = stampSet;
    }
}
