/*
 * Holds one mutable set of app, device, user and server settings, plus feature switches, each
 * starting at a preset default and changed only through its setter. Most accessors read or write
 * their field unchanged. Two getters reshape stored text on the way out. The Bluetooth address
 * list is kept as JSON text and parsed into BtAddress objects on every read. The NFC value is
 * turned into null when it is blank or an empty JSON array.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

import com.alibaba.fastjson.JSON;

import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.utils.LogUtils;

public class BaseInfo {

    /**
     * String fields up to server start as empty strings rather than null, so their getters return
     * "" until set; cid is the one with its own preset value.
     */
    private String cid = "ax";
    private String appliId = "";
    private String deviceId = "";
    private String userId = "";
    private String appVersion = "";
    private String osVersion = "";
    private String userName = "";
    private String password = "";
    /**
     * Unlike the strings above, userAgent and the string fields from btAddresses onward have no
     * initializer and stay null until their setters run.
     */
    private String userAgent;
    private String server = "";
    /**
     * These feature switches all start off; each is read and written on its own and none is
     * derived from another.
     */
    private boolean flgSppm = false;
    private boolean flgChatImgThumbnail = false;
    private boolean flgChatSound = false;
    private boolean flgChatMovie = false;
    private boolean flgChatWord = false;
    private boolean flgChatExcel = false;
    private boolean flgChatPowerPoint = false;
    private boolean flgChatText = false;
    private boolean flgChatPdf = false;
    private boolean flgChatStamp = false;
    private boolean flgTerminalId = false;
    /**
     * From here the switches start on, so an instance that never receives settings reports these
     * features as enabled.
     */
    private boolean flgMakeTalk = true;
    private boolean flgIdentify = true;
    private boolean flgLogin = true;
    private boolean flgNfc = true;
    private boolean flgBle = true;
    private boolean flgFinger = true;
    /**
     * Stored as raw JSON array text as it was set; it is only parsed when getBtAddresses is
     * called.
     */
    private String btAddresses;
    private String nfcIdm;
    /**
     * Despite its prefix this switch is kept as a String, not a boolean, and is returned exactly
     * as set.
     */
    private String flgEncryption;
    private String pushTalkId;
    private String apushTalkId;
    private String proxyAddress;
    /**
     * Starts false and changes only through setInitiated; no method in this class reads it.
     */
    private boolean initiated = false;
    /**
     * The only int field; it starts at 2 and setIdpwType stores any value without a range check.
     */
    private int idpwType = 2;

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getPushTalkId() {
        return pushTalkId;
    }

    public void setPushTalkId(String pushTalkId) {
        this.pushTalkId = pushTalkId;
    }

    public String getApushTalkId() {
        return apushTalkId;
    }

    public void setApushTalkId(String apushTalkId) {
        this.apushTalkId = apushTalkId;
    }

    public boolean isInitiated() {
        return initiated;
    }

    public void setInitiated(boolean initiated) {
        this.initiated = initiated;
    }

    public boolean isFlgLogin() {
        return flgLogin;
    }

    public void setFlgLogin(boolean flgLogin) {
        this.flgLogin = flgLogin;
    }

    public int getIdpwType() {
        return idpwType;
    }

    public void setIdpwType(int idpwType) {
        this.idpwType = idpwType;
    }

    public boolean isFlgNfc() {
        return flgNfc;
    }

    public void setFlgNfc(boolean flgNfc) {
        this.flgNfc = flgNfc;
    }

    public boolean isFlgBle() {
        return flgBle;
    }

    public void setFlgBle(boolean flgBle) {
        this.flgBle = flgBle;
    }

    public boolean isFlgFinger() {
        return flgFinger;
    }

    public void setFlgFinger(boolean flgFinger) {
        this.flgFinger = flgFinger;
    }

    public boolean isFlgIdentify() {
        return flgIdentify;
    }

    public void setFlgIdentify(boolean flgIdentify) {
        this.flgIdentify = flgIdentify;
    }

    public boolean isFlgMakeTalk() {
        return flgMakeTalk;
    }

    public void setFlgMakeTalk(boolean flgMakeTalk) {
        this.flgMakeTalk = flgMakeTalk;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getAppliId() {
        return appliId;
    }

    public void setAppliId(String appliId) {
        this.appliId = appliId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isFlgSppm() {
        return flgSppm;
    }

    public void setFlgSppm(boolean flgSppm) {
        this.flgSppm = flgSppm;
    }

    public boolean isFlgChatImgThumbnail() {
        return flgChatImgThumbnail;
    }

    public void setFlgChatImgThumbnail(boolean flgChatImgThumbnail) {
        this.flgChatImgThumbnail = flgChatImgThumbnail;
    }

    public boolean isFlgChatSound() {
        return flgChatSound;
    }

    public void setFlgChatSound(boolean flgChatSound) {
        this.flgChatSound = flgChatSound;
    }

    public boolean isFlgChatMovie() {
        return flgChatMovie;
    }

    public void setFlgChatMovie(boolean flgChatMovie) {
        this.flgChatMovie = flgChatMovie;
    }

    public boolean isFlgChatWord() {
        return flgChatWord;
    }

    public void setFlgChatWord(boolean flgChatWord) {
        this.flgChatWord = flgChatWord;
    }

    public boolean isFlgChatExcel() {
        return flgChatExcel;
    }

    public void setFlgChatExcel(boolean flgChatExcel) {
        this.flgChatExcel = flgChatExcel;
    }

    public boolean isFlgChatPowerPoint() {
        return flgChatPowerPoint;
    }

    public void setFlgChatPowerPoint(boolean flgChatPowerPoint) {
        this.flgChatPowerPoint = flgChatPowerPoint;
    }

    public boolean isFlgChatText() {
        return flgChatText;
    }

    public void setFlgChatText(boolean flgChatText) {
        this.flgChatText = flgChatText;
    }

    public boolean isFlgChatPdf() {
        return flgChatPdf;
    }

    public void setFlgChatPdf(boolean flgChatPdf) {
        this.flgChatPdf = flgChatPdf;
    }

    public boolean isFlgChatStamp() {
        return flgChatStamp;
    }

    public void setFlgChatStamp(boolean flgChatStamp) {
        this.flgChatStamp = flgChatStamp;
    }

    public boolean isFlgTerminalId() {
        return flgTerminalId;
    }

    public void setFlgTerminalId(boolean flgTerminalId) {
        this.flgTerminalId = flgTerminalId;
    }

    public String getFlgEncryption() {
        return flgEncryption;
    }

    public void setFlgEncryption(String flgEncryption) {
        this.flgEncryption = flgEncryption;
    }

    /**
     * Parses the stored text anew on each call, so every call returns a fresh list and edits to it
     * are not written back; to change the addresses, pass new JSON text to setBtAddresses.
     */
    public List<BtAddress> getBtAddresses() {
        // Only the exact empty string short-circuits to null; unlike getNfcIdm, the text "[]" goes
        // on to the parser.
        if ("".equals(btAddresses)) {
            return null;
        }
        // Logs the raw stored text before parsing, on every call.
        LogUtils.i("BtAddresses", "BtAddresses : " + btAddresses);
        return JSON.parseArray(btAddresses, BtAddress.class);
    }

    public void setBtAddresses(String btAddresses) {
        this.btAddresses = btAddresses;
    }

    /**
     * Maps two stored forms to null, so callers test for null rather than for blank text: "" and
     * "[]" both give null, while an array with entries or any other text is returned unchanged.
     */
    public String getNfcIdm() {
        if ("".equals(nfcIdm) || "[]".equals(nfcIdm)) {
            return null;
        }
        return nfcIdm;
    }

    public void setNfcIdm(String nfcIdm) {
        this.nfcIdm = nfcIdm;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }
}
