/*
 * Bundles the values for one send in a single object: a raw map, talk and message lists held as
 * strings rather than lists, and a success flag that is false until set.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.wear;

import java.util.Map;

/**
 * Androidwearへ送信するデータのモデルクラス
 */
public class MainInfo {

    /**
     * This is a raw Map with no key or value types, so callers must cast whatever they read from
     * it.
     */
    private Map picMap;
    private String talkInfoList;
    private String messageList;
    private boolean isSuccess;

    public Map getPicMap() {
        return picMap;
    }

    public void setPicMap(Map picMap) {
        this.picMap = picMap;
    }

    public String getMessageList() {
        return messageList;
    }

    public void setMessageList(String messageList) {
        this.messageList = messageList;
    }

    public String getTalkInfoList() {
        return talkInfoList;
    }

    public void setTalkInfoList(String talkInfoList) {
        this.talkInfoList = talkInfoList;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(final boolean success) {
        isSuccess = success;
    }
}
