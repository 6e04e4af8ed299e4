/*
 * Holds the app's shared constants, grouped into nested classes by use: intent extras and
 * broadcast names, talk and file types, comment status codes, SharedPreferences file and key
 * names, and server API paths. The preference keys are read by BizchatApplication.initBaseInfo
 * from the BASE_INFO file, so renaming a key string leaves values saved under the old name unread.
 * The SERVER_API paths are joined to URL once, when that nested class is first loaded.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.os.Environment;

public class Constant {

    /**
     * Not final, so the compiler does not inline it; SERVER_API copies the value held when
     * SERVER_API is first initialized, and assigning URL after that changes none of those paths.
     */
    public static String URL = "";
    /**
     * Evaluated once when Constant is loaded; the directory's string form is joined with
     * /BizChat/, e.g. a root of /sdcard gives /sdcard/BizChat/, ending in a separator so a file
     * name can be appended directly.
     */
    public static final String BIZCHAT_FILE_SAVE_PATH = Environment.getExternalStorageDirectory() + "/BizChat/";


    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * In Java date-pattern letters MM is month and mm is minutes, and HH is the 24-hour clock, so
     * changing their case silently changes what is parsed or printed.
     */
    public static final String SERVER_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Matching is by exact string, so code comparing against a hand-typed literal instead of these
     * constants stops matching if a value changes.
     */
    public static class BROADCAST_KEY {
        public static final String REGISTRATION_COMPLETE = "registrationComplete";
        public static final String COMMENT_LIST_UPDATE = "comment_list_update"; // 通知 Ctivity 更新 commentList
        public static final String TALK_LIST_REFRESH = "talk_list_refresh";
        public static final String SAVE_INPUT_COMMENT = "save_input_comment";
        public static final String UPDATE_TALK_LIST = "update_talk_list";
        public static final String READ_LIST_UPDATE = "read_list_update"; // 通知 Ctivity 更新 readList
    }

    public static class BROADCAST_RECEIVER_KEY {
        public static final String SYSTEM_NOTIFICATION = "system_notification";
    }

    /**
     * TALK_ID and PROJECT_ID use camel case while the other keys use underscores, so a literal
     * typed by hand must copy the exact spelling.
     */
    public static class EXTRA_KEY{
        public static final String FROM = "from";
        public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
        public static final String TALK_ID = "talkId";
        public static final String COMMENT_LIST = "comment_list";
        public static final String TALK_NAME = "talk_name";
        public static final String COMMENT_ID = "comment_id";
        public static final String PROJECT_ID = "projectId";
        public static final String TALK_TYPE = "talkType";
        public static final String EXTRA_MESSAGE = "extra_message";
        public static final String MEMBER_LIST = "member_list"; // 成员列表
        public static final String MESSAGE_INFO = "message_info";
        public static final String RECEIVER_KEY = "receiver_key";
        public static final String WAKE_URL_SCHEME = "wake_url_scheme";
        public static final String FILE_NAME = "file_name";
        public static final String FILE_PATH = "file_path";
        public static final String TALK_LIST = "talk_list";
        public static final String MESSAGE_LIST = "message_list";
    }

    public static class FROM{
        public static final String NOTIFICATION = "notification";
        public static final String COMMENT_LIST_ACTIVITY = "comment_list_activity";
    }

    /**
     * The six values are all distinct, so comparing with equals identifies exactly one talk type.
     */
    public static class TALK{
        public static class TALK_TYPE{
            public static final String TALK_OFFICIAL = "talk_official";
            public static final String TALK_INFORMAL = "talk_informal";
            public static final String GROUP = "group";
            public static final String ONE_TO_ONE = "one_to_one";
            public static final String PROJECT = "project";
            public static final String SERVICE = "service";
        }
    }

    /**
     * code() and ordinal() differ: DOWNLOADING has ordinal 3 but code 9, and a constant inserted
     * in the middle would shift ordinals while codes stay fixed, so stored values depend on
     * code().
     */
    public enum CommentStatus {
        SENDING(0), SEND(1), FAILED(2), DOWNLOADING(9);
        private final int code;

        CommentStatus(int code) {
            this.code = code;
        }

        public int code() {return code;}
    }

    public static class FILE_TYPE{
        public static final String IMAGE = "image";
        public static final String SOUND = "sound";
        public static final String MOVIE = "movie";
        public static final String IMG_ORIGINAL = "img_original";
        public static final String IMG_THUMBNAIL = "img_thumbnail";
        public static final String MOVIE_THUMBNAIL = "movie_thumbnail";
        /**
         * 10 * 1024 * 1024 = 10,485,760 bytes; as a compile-time constant it is inlined into the
         * classes that use it, which must be recompiled to see a new value.
         */
        public static final int MAX_FILE_SIZE = 10 * 1024 * 1024; //10M;
    }

    public static class LOGIN{
        public static final String LOGIN_FIRST = "login_first";
        public static final String LOGIN_EDIT_PASS = "login_edit_pass";
        public static final String LOGIN_NOT_FIRST = "login_not_first";
    }

    public static class WEARABLE{
        public static final int CONNECTION_TIME_OUT_MS = 10;
    }

    /**
     * For the keys initBaseInfo reads, the type each is written with must match its getter there:
     * IDPW_TYPE is an int, FLG_ENCRYPTION a String despite its FLG prefix, OS_VERSION a String
     * with an int fallback, and the other FLG keys booleans; a mismatch makes the getter throw
     * ClassCastException.
     */
    public static class SHARED_PREFERENCES_KEY {
        public static final String NOTIFICATION_SETTING_KEY = "notification";

        /**
         * Same string as EXTRA_KEY.PROJECT_ID, but one names a preference and the other an intent
         * extra, so neither affects the other.
         */
        public static final String PROJECT_ID = "projectId";
        public static final String REPLY_MESSAGE_LIST = "reply_message_list";

        public static final String TOKEN = "token";

        public static final String APP_VERSION = "appVersion";
        public static final String OS_VERSION = "osVersion";

        public static final String NOTIFICATION_ID_FCM = "notification_id_fcm";
        public static final String NOTIFICATION_ID_A_PUSH = "notification_id_a_push";

        public static final String SESSION_TIME = "session_time";
        public static final String POLLING = "polling";
        public static final String LAST_TIME = "last_time";

        public static final String SEND_TOKEN_TO_SERVER = "sendTokenToServer";

        public static final String APPLI_ID = "appli_id";
        public static final String USER_ID = "userId";
        public static final String USER_NAME = "user_name";
        /**
         * The stored key is the short string pw; any code reading it by literal must use that
         * exact value.
         */
        public static final String PASSWORD = "pw";
        public static final String DEVICE_ID = "deviceId";
        public static final String SERVER = "server";
        public static final String CID = "cid";
        public static final String IDPW_TYPE = "idpw_type";//id pw登录方式
        public static final String FLG_MAKE_TALK = "flg_make_talk"; //1.Talk 创建
        public static final String FLG_LOGIN = "flg_login"; //2.登录
        public static final String FLG_IDENTIFY = "flg_identify"; //3.本人確認
        public static final String FLG_NFC = "flg_nfc"; //4.NFC 登录
        public static final String FLG_BLE = "flg_ble"; //4.Ble 登录
        public static final String FLG_FINGER = "flg_finger"; //5.指纹の場合指紋登録
        public static final String BT_ADDRESSES = "bt_addresses";
        public static final String NFC_IDM = "nfc_idm";

        public static final String PROXY_ADDRESS = "proxy_address";

        public static final String INITIATED = "initiated";

        public static final String FLG_SPPM = "flg_sppm";

        public static final String WIPE_FLG = "wipe_flg";

        public static final String FLG_CHAT_IMG_THUMBNAIL = "flg_chat_img_thumbnail";
        public static final String FLG_CHAT_SOUND = "flg_chat_sound";
        public static final String FLG_CHAT_MOVIE = "flg_chat_movie";
        public static final String FLG_CHAT_WORD = "flg_chat_word";
        public static final String FLG_CHAT_EXCEL = "flg_chat_excel";
        public static final String FLG_CHAT_POWERPOINT = "flg_chat_powerpoint";
        public static final String FLG_CHAT_TEXT = "flg_chat_text";
        public static final String FLG_CHAT_PDF = "flg_chat_pdf";
        public static final String FLG_CHAT_STAMP = "flg_chat_stamp";
        public static final String FLG_TERMINAL_ID = "flg_terminal_id";
        public static final String FLG_ENCRYPTION = "flg_encryption"; // 有无加密参数

    }

    /**
     * The private file initBaseInfo opens with MODE_PRIVATE; all keys above that it reads live in
     * this one file.
     */
    public static class SHARED_PREFERENCES {
        public static final String BASE_INFO = "baseInfo";
    }

    /**
     * All values share the bizchat. prefix, unlike the plain names in BROADCAST_KEY.
     */
    public static class RECEIVER_KEY{
        public static final String UPDATE_SETTING = "bizchat.update_setting";
        public static final String CLEAR_DATA = "bizchat.clear_data";
        public static final String NEED_SPPM = "bizchat.need_sppm";
        public static final String APUSH_REGISTER_FAILED = "bizchat.apush_register_failed";
        public static final String START_SYNC_TALK = "bizchat.start_sync_talk";
        public static final String STOP_SYNC_TALK = "bizchat.stop_sync_talk";
    }

    public static class SETTING_PARAMETER{
        public static final String ON = "on";
    }

    /**
     * Each path is URL plus a fixed suffix, so with URL still empty LOGIN is just
     * /api_login/login.
     */
    public static class SERVER_API {
        public static final String LOGIN = URL + "/api_login/login";

        public static final String SEND_COMMENT = URL + "/api_talk/send_comment";
        public static final String GET_COMMENT_LIST = URL + "/api_talk/get_comment_list";
        public static final String GET_COMMENT_DETAIL = URL + "/api_talk/get_comment_detail";

        public static final String CREATE_TALK = URL + "/api_talk/create_talk";
        public static final String EDIT_TALK = URL + "/api_talk/edit_talk";
        public static final String GET_TALK_LIST = URL + "/api_talk/get_talk_list";
        public static final String GET_TALK_DETAIL = URL + "/api_talk/get_talk_detail";
        public static final String GET_MEMBER_LIST = URL + "/api_talk/get_member_list";
        public static final String DEL_MEMBER = URL + "/api_talk/del_member";
        public static final String ADD_MEMBER = URL + "/api_talk/add_member";

        public static final String GET_READ_LIST = URL + "/api_talk/get_read_list";

        public static final String GET_TALK_IMG = URL + "/api_talk/get_talk_img";
        public static final String GET_CMT_FILE = URL + "/api_talk/get_cmt_file";
        public static final String SEND_CMT_FILE = URL + "/api_talk/send_cmt_file";
        public static final String GET_TALK_FILE_PERMIT = URL + "/api_talk/get_talk_file_permit";

        public static final String GET_USER_IMG = URL + "/api_user/get_user_img";
        public static final String GET_USER_LIST = URL + "/api_user/get_adduser_list";
        public static final String GET_USER_DETAIL = URL + "/api_user/get_user_detail";

        public static final String GET_SETTINGS = URL + "/api_set/get_settings";
        public static final String SET_LOCAL_CLEAR = URL + "/api_set/set_local_clear";

        public static final String SET_TOKEN = URL + "/api_push/set_token";
        public static final String GET_PROJECT_ID = URL + "/api_push/get_project_id";

        public static final String SET_APUSH = URL + "/api_apush/set_apush";
        public static final String GET_APUSH_IDS = URL + "/api_apush/get_apush_ids";

        public static final String GET_STAMP_SET_LIST = URL + "/api_talk/get_stamp_set_list";
        public static final String SEND_STAMP = URL + "/api_talk/send_stamp";
        public static final String GET_STAMP_FILE = URL + "/api_talk/get_stamp_file";
        public static final String GET_STAMP_ZIP = URL + "/api_talk/get_stamp_zip";
        public static final String REGIST_NFC_DEVICE = URL + "/api_user/regist_nfc_device";
        public static final String REGIST_BT_DEVICE = URL + "/api_user/regist_bt_device";
        public static final String UNREGIST_BT_DEVICE = URL + "/api_user/unregist_bt_device";
    }

    public static class WEAR_TASK{
        public static final String SEND_MESSAGE = "/reply"; // Android Wear Reply UrL
        public static final String GET_TALK_LIST = "/get_talk_list";
    }

    /**
     * Both sides are compile-time constants, so REPLY is the same string /reply as
     * WEAR_TASK.SEND_MESSAGE and a task string matches under either name.
     */
    public static class TASK_TYPE{
        public static final String REPLY = WEAR_TASK.SEND_MESSAGE;
        public static final String GET_TALK_LIST = WEAR_TASK.GET_TALK_LIST;
    }
}
