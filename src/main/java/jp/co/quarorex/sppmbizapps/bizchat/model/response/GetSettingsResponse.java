/*
 * Holds the Conf object returned with the settings, through a plain getter and setter with no
 * checks.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.Conf;

/**
 * 設定取得APIで使用するレスポンス情報のモデルクラス
 */
public class GetSettingsResponse {
    private Conf Conf;

    public Conf getConf() {
        return Conf;
    }

    public void setConf(Conf conf) {
        Conf = conf;
    }
}
