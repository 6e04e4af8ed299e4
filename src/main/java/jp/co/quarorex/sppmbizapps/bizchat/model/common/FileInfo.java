/*
 * Attachment metadata held entirely as strings: name, size, type, time, width and height. The
 * three-argument constructor fills name, size and type and leaves time, width and height null
 * until set. The no-argument constructor leaves all six null.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

/**
 * 添付ファイル情報
 */
public class FileInfo {

    private String name;
    /**
     * Size, width and height are strings, so callers must parse them before doing any arithmetic.
     */
    private String size;
    private String type;
    private String time;
    private String width;
    private String height;

    public FileInfo() {
    }

    public FileInfo(String name, String size, String type) {
        this.name = name;
        this.size = size;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
