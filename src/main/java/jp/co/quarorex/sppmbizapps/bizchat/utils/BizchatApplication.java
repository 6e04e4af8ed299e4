/*
 * Keeps process-wide state for the chat app in static fields: a BaseInfo snapshot of settings read
 * from the private BASE_INFO SharedPreferences file, and a map from user id to display name.
 * getBaseInfo loads the snapshot lazily and initBaseInfo rebuilds it from storage, so code that
 * writes new preference values must call initBaseInfo before readers see them. The name map is
 * rebuilt from a UserInfo list or a DateBaseHelper query, or merged into with putUserNameMap. The
 * lifecycle overrides only delegate, so nothing is loaded at startup.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.BaseInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;

import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES.BASE_INFO;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.APPLI_ID;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.APP_VERSION;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.BT_ADDRESSES;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.CID;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.DEVICE_ID;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_BLE;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_CHAT_EXCEL;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_CHAT_IMG_THUMBNAIL;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_CHAT_MOVIE;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_CHAT_PDF;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_CHAT_POWERPOINT;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_CHAT_SOUND;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_CHAT_STAMP;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_CHAT_TEXT;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_CHAT_WORD;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_ENCRYPTION;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_FINGER;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_IDENTIFY;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_LOGIN;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_MAKE_TALK;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_NFC;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_SPPM;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_TERMINAL_ID;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.IDPW_TYPE;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.INITIATED;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.NFC_IDM;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.NOTIFICATION_ID_A_PUSH;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.NOTIFICATION_ID_FCM;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.OS_VERSION;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.PASSWORD;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.PROXY_ADDRESS;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.SERVER;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.USER_ID;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.USER_NAME;

public class BizchatApplication extends Application {

    /**
     * Shared by every caller in the process; null until the first getBaseInfo or initBaseInfo
     * call.
     */
    private static BaseInfo baseInfo;

    /**
     * The init methods swap in a new map rather than clearing this one, so a reference obtained
     * earlier from getUserNameMap keeps the old contents.
     */
    private static Map<String, String> userNameMap = new HashMap<>();

    /**
     * Reads preferences only when nothing is cached and a context is given; with a null context it
     * caches an all-default BaseInfo, and later calls with a context then return that same empty
     * object instead of reading storage.
     */
    public static BaseInfo getBaseInfo(Context context) {
        if (context != null && baseInfo == null){
            baseInfo = initBaseInfo(context);
        }else if(baseInfo==null){
            baseInfo = new BaseInfo();
        }
        return baseInfo;
    }

    /**
     * Always builds a fresh BaseInfo and replaces the cached one, so it doubles as a reload;
     * missing keys fall back to defaults, e.g. IDPW_TYPE to 2, SERVER to the server string
     * resource, the login flags to true and the FLG_CHAT flags to false.
     */
    public static BaseInfo initBaseInfo(Context context){
        baseInfo = new BaseInfo();
        SharedPreferences prefs = context.getSharedPreferences(BASE_INFO, MODE_PRIVATE);
        baseInfo.setUserId(prefs.getString(USER_ID, ""));
        baseInfo.setFlgMakeTalk(prefs.getBoolean(FLG_MAKE_TALK, true));
        baseInfo.setFlgLogin(prefs.getBoolean(FLG_LOGIN, true));
        baseInfo.setFlgIdentify(prefs.getBoolean(FLG_IDENTIFY, true));
        baseInfo.setIdpwType(prefs.getInt(IDPW_TYPE,2));
        baseInfo.setFlgNfc(prefs.getBoolean(FLG_NFC, true));
        baseInfo.setFlgBle(prefs.getBoolean(FLG_BLE, true));
        baseInfo.setFlgFinger(prefs.getBoolean(FLG_FINGER, true));
        baseInfo.setAppliId(prefs.getString(APPLI_ID, ""));
        baseInfo.setAppVersion(prefs.getString(APP_VERSION, ""));
        baseInfo.setDeviceId(prefs.getString(DEVICE_ID, ""));
        // getString throws ClassCastException when the key holds a non-String value; the fallback
        // reads it as an int and converts it, so a stored 28 becomes "28".
        try {
            baseInfo.setOsVersion(prefs.getString(OS_VERSION, ""));
        } catch (ClassCastException e) {
            // older versions stored the OS version as an int
            e.printStackTrace();
            baseInfo.setOsVersion(String.valueOf(prefs.getInt(OS_VERSION, 0)));
            // apply updates the in-memory preferences at once, so the INITIATED read below sees
            // false; the int under OS_VERSION is not rewritten here, so this branch runs on every
            // reload until a string is stored under that key.
            prefs.edit().putBoolean(INITIATED,false).apply();
        }
        baseInfo.setCid(prefs.getString(CID, "ax"));
        baseInfo.setServer(prefs.getString(SERVER, context.getString(R.string.server)));
        baseInfo.setUserName(prefs.getString(USER_NAME, ""));
        baseInfo.setPassword(prefs.getString(PASSWORD, ""));
        baseInfo.setInitiated(prefs.getBoolean(INITIATED,false));
        // Must stay after the app and OS version lines it reads; version 2.1, model X1 and OS 9
        // give "okhttp/3.1.2 BizChat;2.1 X1;9", and empty versions give "okhttp/3.1.2 BizChat;
        // X1;".
        baseInfo.setUserAgent("okhttp/3.1.2" + " " + "BizChat" + ";" + baseInfo.getAppVersion() + " " + Build.MODEL + ";" + baseInfo.getOsVersion());
        baseInfo.setFlgSppm(prefs.getBoolean(FLG_SPPM, false));
        baseInfo.setFlgChatImgThumbnail(prefs.getBoolean(FLG_CHAT_IMG_THUMBNAIL, false));
        baseInfo.setFlgChatSound(prefs.getBoolean(FLG_CHAT_SOUND, false));
        baseInfo.setFlgChatMovie(prefs.getBoolean(FLG_CHAT_MOVIE, false));
        baseInfo.setFlgChatWord(prefs.getBoolean(FLG_CHAT_WORD, false));
        baseInfo.setFlgChatExcel(prefs.getBoolean(FLG_CHAT_EXCEL, false));
        baseInfo.setFlgChatPowerPoint(prefs.getBoolean(FLG_CHAT_POWERPOINT, false));
        baseInfo.setFlgChatText(prefs.getBoolean(FLG_CHAT_TEXT, false));
        baseInfo.setFlgChatPdf(prefs.getBoolean(FLG_CHAT_PDF, false));
        baseInfo.setFlgChatStamp(prefs.getBoolean(FLG_CHAT_STAMP, false));
        baseInfo.setFlgTerminalId(prefs.getBoolean(FLG_TERMINAL_ID, false));
        // Unlike the other FLG keys this one is read as a String, so a boolean stored under it
        // makes getString throw ClassCastException.
        baseInfo.setFlgEncryption(prefs.getString(FLG_ENCRYPTION, ""));
        baseInfo.setBtAddresses(prefs.getString(BT_ADDRESSES, ""));
        baseInfo.setNfcIdm(prefs.getString(NFC_IDM, ""));
        baseInfo.setProxyAddress(prefs.getString(PROXY_ADDRESS, ""));
        baseInfo.setPushTalkId(prefs.getString(NOTIFICATION_ID_FCM, ""));
        baseInfo.setApushTalkId(prefs.getString(NOTIFICATION_ID_A_PUSH, ""));
        return baseInfo;
    }

    /**
     * Returns the live map itself, not a copy, so a caller's changes are seen by every other
     * reader until an init method replaces it.
     */
    public static Map<String, String> getUserNameMap() {
        return userNameMap;
    }

    /**
     * Merges into the current map; an id already present takes the incoming name. The raw Map
     * parameter means nothing checks at compile time that keys and values are Strings.
     */
    public static void putUserNameMap(Map userNameMap) {
        BizchatApplication.userNameMap.putAll(userNameMap);
    }

    /**
     * Passes null for every column, filter, grouping and ordering argument; a null result would
     * throw NullPointerException in the loop after the old map was already replaced by an empty
     * one.
     */
    public static void initUserNameMap(DateBaseHelper dataBaseHelper){
        List<UserInfo> userInfoList = dataBaseHelper.select(UserInfo.class, null, null, null
                , null, null, null);
        userNameMap = new HashMap<>();
        for (UserInfo userInfo: userInfoList) {
            userNameMap.put(userInfo.getId(), userInfo.getName());
        }
    }

    /**
     * When two entries share an id, the later entry's name wins.
     */
    public static void initUserNameMap(List<UserInfo> userInfoList){
        userNameMap = new HashMap<>();
        for (UserInfo userInfo: userInfoList) {
            userNameMap.put(userInfo.getId(), userInfo.getName());
        }
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(service, conn, flags);
    }

    /**
     * Loads nothing eagerly; BaseInfo and the name map are filled on first use by the static
     * methods above.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
