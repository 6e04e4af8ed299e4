/*
 * Holds one UserInfo for a user's details, through a plain getter and setter that do no
 * validation.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;

/**
 * ユーザ情報取得APIで使用するレスポンス情報のモデルクラス
 */
public class GetUserDetailResponse {
    private UserInfo User;

    public UserInfo getUser() {
        return User;
    }

    public void setUser(UserInfo user) {
        User = user;
    }
}
