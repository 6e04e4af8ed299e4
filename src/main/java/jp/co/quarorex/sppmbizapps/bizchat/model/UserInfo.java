package jp.co.quarorex.sppmbizapps.bizchat.model;

/**
 * ユーザー情報
 */
public class UserInfo {

    /**
     * Has no getter or setter, so only this class can set it.
     */
    private String userPic;
}
