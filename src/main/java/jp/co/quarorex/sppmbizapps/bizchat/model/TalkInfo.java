/*
 * Plain holder for one talk received from the phone for display on the watch. Its id, name, type
 * and member list are all kept as strings and stay null until set.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model;

/**
 * Android Wear に表示するトーク情報（モバイルから受信）
 */
public class TalkInfo {

    private String talkId;
    private String talkName;
    private String talkType;
    /**
     * The member list arrives as a single string, and nothing here splits or parses it.
     */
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
