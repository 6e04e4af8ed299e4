/*
 * Mutable bean of four strings describing one talk for the watch: its id, name, type and member
 * list. Each field is null until its setter runs, and the member list is held as a single string,
 * so any joining of members happens before setMemberList is called.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.wear;

/**
 * Android Wear へ送信するトーク情報のモデルクラス
 */
public class TalkInfoWear {

    private String talkId;
    private String talkName;
    private String talkType;
    private String memberList;

    public String getTalkId() {
        return talkId;
    }

    public void setTalkId(String talkId) {
        this.talkId = talkId;
    }

    public String getTalkName() {
        return talkName;
    }

    public void setTalkName(String talkName) {
        this.talkName = talkName;
    }

    public String getTalkType() {
        return talkType;
    }

    public void setTalkType(String talkType) {
        this.talkType = talkType;
    }

    public String getMemberList() {
        return memberList;
    }

    public void setMemberList(String memberList) {
        this.memberList = memberList;
    }
}
