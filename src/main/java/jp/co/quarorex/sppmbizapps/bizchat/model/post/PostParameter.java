/*
 * Collects POST fields in a String-to-String map, which is either empty or filled through
 * ParameterBuilder. The builder's put drops null and empty values. Request classes read the map
 * with getParam and encode it into a form body. The public constants are the field names callers
 * use as keys.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * POSTパラメータのインスタンスを設定するクラスです
 */
public class PostParameter {

    /**
     * KEY : login_id
     */
    public static final String login_id = "login_id";
    /**
     * KEY : pass_word
     */
    public static final String pass_word = "pass_word";
    /**
     * KEY : device_manufacturer
     */
    public static final String device_manufacturer = "device_manufacturer";
    /**
     * KEY : device_model
     */
    public static final String device_model = "device_model";
    /**
     * KEY : push_token
     */
    public static final String push_token = "push_token";
    /**
     * KEY : apush_token
     */
    public static final String apush_token = "apush_token";
    /**
     * KEY : apush_url
     */
    public static final String apush_url = "apush_url";
    /**
     * KEY : talk_id
     */
    public static final String talk_id = "talk_id";
    /**
     * KEY : limit
     */
    public static final String limit = "limit";
    /**
     * KEY : offset
     */
    public static final String offset = "offset";
    /**
     * KEY : previous_flg
     */
    public static final String previous_flg = "previous_flg";
    /**
     * KEY : user_id
     */
    public static final String user_id = "user_id";
    /**
     * KEY : user_id_list
     */
    public static final String user_id_list = "user_id_list";
    /**
     * KEY : to_user_ids
     */
    public static final String to_user_ids = "to_user_ids";
    /**
     * KEY : search_word
     */
    public static final String search_word = "search_word";
    /**
     * KEY : type
     */
    public static final String type = "type";
    /**
     * KEY : check_only
     */
    public static final String check_only = "check_only";
    /**
     * KEY : bt_addr
     */
    public static final String bt_addr = "bt_addr";
    /**
     * KEY : bt_name
     */
    public static final String bt_name = "bt_name";
    /**
     * KEY : bt_manu
     */
    public static final String bt_manu = "bt_manu";
    /**
     * KEY : parent_id
     */
    public static final String parent_id = "parent_id";
    /**
     * KEY : name
     */
    public static final String name = "name";
    /**
     * KEY : file_type
     */
    public static final String file_type = "file_type";
    /**
     * KEY : file_name
     */
    public static final String file_name = "file_name";
    /**
     * KEY : stamp_set_id
     */
    public static final String stamp_set_id = "stamp_set_id";
    /**
     * KEY : comment_id
     */
    public static final String comment_id = "comment_id";
    /**
     * KEY : comment
     */
    public static final String comment = "comment";
    /**
     * KEY : file
     */
    public static final String file = "file";
    /**
     * KEY : location
     */
    public static final String location = "location";
    /**
     * KEY : nfc_idm
     */
    public static final String nfc_idm = "nfc_idm";



    /**
     * Maps field name to value; it is a HashMap, so the order of pairs in an encoded body is not
     * fixed.
     */
    private Map<String, String> mParam;

    public PostParameter(){
        // Starts empty; fields can then be added only through the map that getParam returns.
        mParam = new HashMap<>();
    }

    public PostParameter(ParameterBuilder builder){
        // Takes the builder's map itself, not a copy, so later put calls on that builder also
        // change this parameter set.
        mParam = builder.mParam;
    }

    /**PostParameter生成時に指定したPOSTパラメータを返します
     * @return POSTパラメータ
     */
    public Map<String, String> getParam(){
        // Returns the live map, not a copy; changes made through it change what gets posted.
        return mParam;
    }

    /**
     * Fills the map that PostParameter(ParameterBuilder) adopts; there is no build method, so that
     * constructor is the only way to use the result.
     */
    public static class ParameterBuilder {

        private Map<String, String> mParam;

        public ParameterBuilder(){
            mParam = new HashMap<>();
        }

        /**
         * Returns this so calls chain, as in new ParameterBuilder().put(login_id,
         * id).put(pass_word, pw).
         */
        public ParameterBuilder put(String key, String value){
            // Null or empty values are skipped and never erase an earlier entry: put(limit, "20")
            // followed by put(limit, "") keeps "20", while a second non-empty put for the same key
            // replaces the first.
            if (!TextUtils.isEmpty(value)){
                mParam.put(key, value);
            }
            return this;
        }
    }
}
