/*
 * One admin setting as a key and value string, with getters only and no setters.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

/**
 * 管理者設定の一項目
 */
public class Conf {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
