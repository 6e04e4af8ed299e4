/*
 * Carries the login result: the user and app ids as plain strings, plus Bluetooth addresses and
 * NFC IDm values kept as raw JSON arrays. The two array getters turn the stored JSON into Java
 * values again on every call, with no caching, and return null when the array was never filled.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.BtAddress;

/**
 * ログインAPIで使用するレスポンス情報のモデルクラス
 */
public class LoginResponse {
    private String user_id;
    private String appli_id;
    private JsonArray bt_addresses;
    private JsonArray nfc_idms;

    public String getAppli_id() {
        return appli_id;
    }

    public void setAppli_id(String appli_id) {
        this.appli_id = appli_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public List<BtAddress> getBt_addresses() {
        if (this.bt_addresses == null) {
            return null;
        }

        // The array is serialized back to text and parsed with a TypeToken so that Gson knows the
        // generic element type; each call builds a new list.
        Type type = new TypeToken<List<BtAddress>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(this.bt_addresses.toString(), type);
    }

    public String getNfc_idms() {
        if (this.nfc_idms == null) {
            return null;
        }

        Type type = new TypeToken<List<String>>() {
        }.getType();
        Gson gson = new Gson();
        List<String> list = gson.fromJson(this.nfc_idms.toString(), type);
        // Only the first IDm is returned, and an empty array also gives null, so ["A","B"] gives A
        // and [] gives null.
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }
}
