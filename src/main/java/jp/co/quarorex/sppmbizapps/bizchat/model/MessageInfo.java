/*
 * Plain holder for a reply sent from the watch: the talk it belongs to and the message text, both
 * null until set.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model;

/**
 * Android Wear から送信する返信メッセージ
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
