/*
 * Holds one UserInfo for the member list result, through a plain getter and setter that do no
 * checking.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;

/**
 * メンバー一覧取得APIで使用するレスポンス情報のモデルクラス
 */
public class GetMemberListResponse {
    private UserInfo User;

    public UserInfo getUser() {
        return User;
    }

    public void setUser(UserInfo user) {
        User = user;
    }
}
