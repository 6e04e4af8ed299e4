/*
 * Models one talk with its identity, audit fields, member data, latest-comment summary, unread
 * count and a saved comment with its target users. Almost every accessor reads or writes its field
 * unchanged. getUnread_cnt alone normalises its value, turning a missing count into "0". The class
 * checks no field against another, so member_cnt, memberList and the latest_comment_* fields agree
 * only if callers set them together.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

import java.util.List;

public class TalkInfo {

    /**
     * Kept as a String and returned as set; nothing here interprets its value.
     */
    private String auto_name_flg;
    /**
     * opened and visible are ints that start at 0 until set, and no range is enforced on either.
     */
    private int opened;
    private int visible;

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getOpened() {
        return opened;
    }

    public void setOpened(int opened) {
        this.opened = opened;
    }

    public String getAuto_name_flg() {
        return auto_name_flg;
    }

    public void setAuto_name_flg(String auto_name_flg) {
        this.auto_name_flg = auto_name_flg;
    }

    private String id;
    private String name;
    private String type;
    private String modified_id;
    private String created_id;
    private String modified;
    private String created;
    private String talk_code;
    private String service_code;
    private String deleted_id;
    private String deleted;
    /**
     * Holds the members as one String, separate from member_cnt, which is set on its own; this
     * class never counts the entries in it.
     */
    private String memberList;
    /**
     * Returned exactly as set; unlike CommentInfo, no id prefix is added to the file name here.
     */
    private FileInfo file_info;
    private int member_cnt;
    private String latest_comment_id;
    private String latest_comment_created;
    private String latest_comment_created_id;
    private String latest_comment_content;
    private String link_service_id;
    private String talk_user_read;
    /**
     * Stored as a String; getUnread_cnt decides how a missing value is reported.
     */
    private String unread_cnt;
    /**
     * saved_comment and saved_to_user_id are stored and returned by reference, so the list is
     * shared with whoever set it.
     */
    private String saved_comment;
    private List<String> saved_to_user_id;

    public String getLatest_comment_content() {
        return latest_comment_content;
    }

    public void setLatest_comment_content(String latest_comment_content) {
        this.latest_comment_content = latest_comment_content;
    }

    public String getUnread_cnt() {
        // Null and "" both become "0", so callers can parse the result without a null check; any
        // other text, such as " " or "abc", is returned as is and may still fail to parse.
        if (unread_cnt == null || "".equals(unread_cnt)) {
            return "0";
        }
        return unread_cnt;
    }

    public void setUnread_cnt(String unread_cnt) {
        this.unread_cnt = unread_cnt;
    }

    public String getTalk_user_read() {
        return talk_user_read;
    }

    public void setTalk_user_read(String talk_user_read) {
        this.talk_user_read = talk_user_read;
    }

    public TalkInfo() {
    }

    /**
     * Sets only id and name; every other field keeps its default, so getUnread_cnt returns "0" and
     * getMember_cnt returns 0.
     */
    public TalkInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getLatest_comment_created() {
        return latest_comment_created;
    }

    public void setLatest_comment_created(String latest_comment_created) {
        this.latest_comment_created = latest_comment_created;
    }

    public String getLatest_comment_created_id() {
        return latest_comment_created_id;
    }

    public void setLatest_comment_created_id(String latest_comment_created_id) {
        this.latest_comment_created_id = latest_comment_created_id;
    }

    public String getLatest_comment_id() {
        return latest_comment_id;
    }

    public void setLatest_comment_id(String latest_comment_id) {
        this.latest_comment_id = latest_comment_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModified_id() {
        return modified_id;
    }

    public void setModified_id(String modified_id) {
        this.modified_id = modified_id;
    }

    public String getCreated_id() {
        return created_id;
    }

    public void setCreated_id(String created_id) {
        this.created_id = created_id;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getTalk_code() {
        return talk_code;
    }

    public void setTalk_code(String talk_code) {
        this.talk_code = talk_code;
    }

    public String getService_code() {
        return service_code;
    }

    public void setService_code(String service_code) {
        this.service_code = service_code;
    }

    public String getDeleted_id() {
        return deleted_id;
    }

    public void setDeleted_id(String deleted_id) {
        this.deleted_id = deleted_id;
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getMemberList() {
        return memberList;
    }

    public void setMemberList(String memberList) {
        this.memberList = memberList;
    }

    public FileInfo getFile_info() {
        return file_info;
    }

    public void setFile_info(FileInfo file_info) {
        this.file_info = file_info;
    }

    public int getMember_cnt() {
        return member_cnt;
    }

    public void setMember_cnt(int member_cnt) {
        this.member_cnt = member_cnt;
    }

    public String getLink_service_id() {
        return link_service_id;
    }

    public void setLink_service_id(String link_service_id) {
        this.link_service_id = link_service_id;
    }


    public String getSaved_comment() {
        return saved_comment;
    }

    public void setSaved_comment(String saved_comment) {
        this.saved_comment = saved_comment;
    }

    public List<String> getSaved_to_user_id() {
        return saved_to_user_id;
    }

    public void setSaved_to_user_id(List<String> saved_to_user_id) {
        this.saved_to_user_id = saved_to_user_id;
    }
}
