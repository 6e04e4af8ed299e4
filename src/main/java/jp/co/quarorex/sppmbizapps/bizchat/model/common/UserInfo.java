/*
 * Holds one user's details as plain fields with getters and setters, and makes the id alone decide
 * equality and hashing, so two objects with the same id count as one user even if their other
 * fields differ.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

import android.text.TextUtils;

/**
 * ユーザー情報
 */
public class UserInfo {

    /**
     * Has no getter or setter, so only this class can set it.
     */
    private String userPic;

    /**
     * Only this field feeds equals and hashCode, so changing it on an object already used as a
     * HashMap key or HashSet element leaves it filed under the old hash.
     */
    private String id;
    private String name;
    private String login_id;
    private String kana;
    private String email;
    private String tel;
    private String disp;
    private String cached;
    private FileInfo file_info;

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

    public String getLogin_id() {
        return login_id;
    }

    public void setLogin_id(String login_id) {
        this.login_id = login_id;
    }

    public String getKana() {
        return kana;
    }

    public void setKana(String kana) {
        this.kana = kana;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getDisp() {
        return disp;
    }

    public void setDisp(String disp) {
        this.disp = disp;
    }

    public String getCached() {
        return cached;
    }

    public void setCached(String cached) {
        this.cached = cached;
    }

    public FileInfo getFile_info() {
        return file_info;
    }

    public void setFile_info(FileInfo file_info) {
        this.file_info = file_info;
    }

    /**
     * Users are the same when their ids are, so lists can be matched by id with contains and remove.
     */
    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two null ids as equal, so two users without ids match each
        // other, while null or non-UserInfo arguments fail the instanceof check and give false.
        return o instanceof UserInfo && TextUtils.equals(id, ((UserInfo) o).id);
    }

    @Override
    public int hashCode() {
        // Null ids hash to 0, which keeps this consistent with equals matching two null ids.
        return id == null ? 0 : id.hashCode();
    }
}
