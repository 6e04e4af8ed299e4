/*
 * One talk file-sending permission as a key and value string, with getters only.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

/**
 * トークのファイル送信許可の一項目
 */
public class TalkFilePermit {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
