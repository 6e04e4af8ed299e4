/*
 * A talk member's user id and read timestamp as strings, with getters only.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

/**
 * トークメンバーの既読日時
 */
public class TalkUser {

    private String user_id;
    private String read_ts;

    public String getUser_id() {
        return user_id;
    }

    public String getRead_ts() {
        return read_ts;
    }
}
