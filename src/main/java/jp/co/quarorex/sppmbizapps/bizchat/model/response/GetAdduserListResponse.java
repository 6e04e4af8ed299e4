/*
 * Holds one UserInfo for the users that can be added, through a plain getter and setter with no
 * validation.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;

/**
 * 追加可能ユーザ取得APIで使用するレスポンス情報のモデルクラス
 */
public class GetAdduserListResponse {
    private UserInfo User;

    public UserInfo getUser() {
        return User;
    }

    public void setUser(UserInfo user) {
        User = user;
    }
}
