/*
 * Mutable pair of a talk id and the reply text for it. Both fields start null, and the setters
 * accept any value, null included.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.wear;

/**
 * Android Wear から受信した返信メッセージのモデルクラス
 */
public class MessageInfo {

    private String talkId;
    private String message;

    public String getTalkId() {
        return talkId;
    }

    public void setTalkId(String talkId) {
        this.talkId = talkId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
