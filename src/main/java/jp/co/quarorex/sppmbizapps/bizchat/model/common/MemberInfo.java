/*
 * Plain holder that pairs a talk id and talk name with that talk's member list, which is kept as
 * one String and never split or parsed here; the fields can be set through the constructor or one
 * at a time.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

public class MemberInfo {

    private String talk_id;
    private String member_list;
    private String talk_name;

    public MemberInfo() {
    }

    public MemberInfo(String talk_id,String member_list,String talk_name){
        this.talk_id=talk_id;
        this.member_list=member_list;
        this.talk_name=talk_name;
    }

    public String getTalk_id() {
        return talk_id;
    }

    public void setTalk_id(String talk_id) {
        this.talk_id = talk_id;
    }

    public String getMember_list() {
        return member_list;
    }

    public void setMember_list(String member_list) {
        this.member_list = member_list;
    }

    public String getTalk_name() {
        return talk_name;
    }

    public void setTalk_name(String talk_name) {
        this.talk_name = talk_name;
    }
}
