/*
 * Carries the payload of a GET_TALK_LIST message, which ReceiveListenerService fills by JSON
 * parsing: talk and message lists kept as raw strings, a map of images and a success flag that
 * picks the receiver's branch.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model;

import java.util.Map;

public class MainInfo {
    private String messageList;

    private String talkInfoList;

    /**
     * A raw Map; the receiver reads it as String to String, using each key as a file name and each
     * value as that file's content.
     */
    private Map picMap;

    private boolean isSuccess;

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

    public Map getPicMap() {
        return picMap;
    }

    public void setPicMap(Map picMap) {
        this.picMap = picMap;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }
}
