/*
 * Models one chat comment with its sender, talk, timestamps, read list, optional attached file and
 * reply and mention data. The read list starts empty and grows through addRead_id_list, which
 * skips ids already present, so getRead_count counts distinct readers added that way. getFile_info
 * rewrites the attached file on its first read so that its name carries this comment's id and the
 * separator as a prefix. The three is-methods compare two comments by id or timestamp and return
 * false whenever either side's value is null or empty.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

public class CommentInfo {

    /**
     * Joins a comment id to a file name in getFile_info, giving names of the form
     * "<id>_bizchat_<name>".
     */
    public static final String FILE_NAME_SEPARATOR = "_bizchat_";

    private String id;
    private String type;
    private String user_id;
    private String user_name;
    private String comment;
    private String created;
    private String created_id;
    private String modified;
    private String modified_id;
    private String talk_id;
    private String link_service_id;
    private String link_service_name;
    private String urlscheme;
    private String location;
    /**
     * New comments start with the SEND status code from Constant; setStatus accepts any int.
     */
    private int status = Constant.CommentStatus.SEND.code();
    /**
     * Starts as an empty list so getRead_count and addRead_id_list work before any setter runs;
     * setRead_id_list replaces it, and after setting null both of them throw.
     */
    private List<String> read_id_list = new ArrayList<>();
    private FileInfo file_info;
    private String comment_ts;
    private String parent_id;
    private List<String> to_user_ids;
    private String stamp_id;

    public CommentInfo() {
    }

    public CommentInfo(String id, String comment) {
        this.id = id;
        this.comment = comment;
    }

    public List<String> getRead_id_list() {
        return read_id_list;
    }

    public int getRead_count() {
        return read_id_list.size();
    }

    public void setRead_id_list(List<String> read_id_list) {
        this.read_id_list = read_id_list;
    }

    /**
     * Returns true only when the id was new and appended; a repeated id leaves the list unchanged
     * and returns false. The lookup uses indexOf, so duplicates already present in a list passed
     * to setRead_id_list are not removed.
     */
    public boolean addRead_id_list(String read_id) {
        if (read_id_list.indexOf(read_id) == -1) {
            read_id_list.add(read_id);
            return true;
        }
        return false;
    }

    public String getModified_id() {
        return modified_id;
    }

    public void setModified_id(String modified_id) {
        this.modified_id = modified_id;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getTalk_id() {
        return talk_id;
    }

    public void setTalk_id(String talk_id) {
        this.talk_id = talk_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getCreated_id() {
        return created_id;
    }

    public void setCreated_id(String created_id) {
        this.created_id = created_id;
    }

    public FileInfo getFile_info() {
        // Runs only when a file is attached and its name lacks this id's prefix. After one pass
        // the wrapper's getName already starts with the prefix, so later calls return the same
        // object untouched.
        if (file_info != null && !file_info.getName().startsWith(id + FILE_NAME_SEPARATOR)) {
            // Only the first separator is cut, so one inside the name itself stays.
            String[] parts = file_info.getName().split(FILE_NAME_SEPARATOR, 2);
            if (parts.length > 1) {
                // This strips an earlier prefix by changing the FileInfo that was passed to
                // setFile_info. Example with id "c1": "old_bizchat_photo.jpg" becomes "photo.jpg"
                // and the wrapper reports "c1_bizchat_photo.jpg". A name with no separator is kept
                // whole and just gains the prefix.
                file_info.setName(parts[1]);
            }
            // The anonymous subclass builds the prefix from the comment's current id at each
            // getName call, so a later setId changes the reported name. Name, size and type go
            // through the constructor; time, width and height are copied just after.
            FileInfo newFileInfo = new FileInfo(file_info.getName(), file_info.getSize(), file_info.getType()) {
                @Override
                public String getName() {
                    return CommentInfo.this.id + FILE_NAME_SEPARATOR + super.getName();
                }
            };
            newFileInfo.setTime(file_info.getTime());
            newFileInfo.setWidth(file_info.getWidth());
            newFileInfo.setHeight(file_info.getHeight());
            file_info = newFileInfo;
        }
        return file_info;
    }

    public void setFile_info(FileInfo file_info) {
        this.file_info = file_info;
    }

    public String getComment_ts() {
        return comment_ts;
    }

    public void setComment_ts(String comment_ts) {
        this.comment_ts = comment_ts;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLink_service_id() {
        return link_service_id;
    }

    public void setLink_service_id(String link_service_id) {
        this.link_service_id = link_service_id;
    }

    public String getLink_service_name() {
        return link_service_name;
    }

    public void setLink_service_name(String link_service_name) {
        this.link_service_name = link_service_name;
    }

    public String getUrlscheme() {
        return urlscheme;
    }

    public void setUrlscheme(String urlscheme) {
        this.urlscheme = urlscheme;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public List<String> getTo_user_ids() {
        return to_user_ids;
    }

    public void setTo_user_ids(List<String> ids) {
        this.to_user_ids = ids;
    }

    public String getStamp_id() {
        return stamp_id;
    }

    public void setStamp_id(String stamp_id) {
        this.stamp_id = stamp_id;
    }

    public boolean isSameId(CommentInfo commentInfo){
        // If this id is empty, false is returned without reading the argument, even when both ids
        // are empty; otherwise a null argument throws NullPointerException.
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(commentInfo.getId()) && id.equals(commentInfo.getId());
    }

    public boolean isEarlierCommentTs(CommentInfo commentInfo){
        // An empty or null timestamp on either side gives false, so false can mean either "not
        // earlier" or "unknown"; the comparison itself is left to Utils.earlier.
        return !TextUtils.isEmpty(comment_ts) && !TextUtils.isEmpty(commentInfo.getComment_ts()) &&
                Utils.earlier(comment_ts, commentInfo.getComment_ts());
    }

    public boolean isBeforeCommentTs(CommentInfo commentInfo){
        // Uses the same empty checks as isEarlierCommentTs, but the comparison goes through
        // Utils.before instead.
        return !TextUtils.isEmpty(comment_ts) && !TextUtils.isEmpty(commentInfo.getComment_ts()) &&
                Utils.before(comment_ts, commentInfo.getComment_ts());
    }
}
