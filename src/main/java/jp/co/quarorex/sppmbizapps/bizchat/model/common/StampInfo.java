/*
 * Holder for one stamp set: its id, name and the list of its file names. The id-only constructor
 * leaves name and file_name_list null. The setter stores the given list without copying it.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

import java.util.List;

/**
 * スタンプセット情報
 */
public class StampInfo {

    private String id;
    private String name;
    private List<String> file_name_list;

    public StampInfo() {
    }

    public StampInfo(String id) {
        this.id = id;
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

    public List<String> getFile_name_list() {
        return file_name_list;
    }

    public void setFile_name_list(List<String> file_name_list) {
        this.file_name_list = file_name_list;
    }
}
