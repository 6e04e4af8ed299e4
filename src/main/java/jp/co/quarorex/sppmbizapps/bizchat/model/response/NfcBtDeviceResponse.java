/*
 * Holds device data made of Bluetooth addresses and NFC IDm values. The IDm list is kept as a
 * one-element list whose entry may itself be JSON array text; the setter stores one raw string and
 * the getter unwraps it.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.response;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.BtAddress;

public class NfcBtDeviceResponse {
    private List<BtAddress> bt_addresses;
    private List<String> nfc_idms;

    public List<BtAddress> getBt_addresses() {
        return bt_addresses;
    }

    public void setBt_addresses(List<BtAddress> bt_addresses) {
        this.bt_addresses = bt_addresses;
    }

    public String getNfc_idms() {
        String nfc_idm = null;
        // An entry of exactly "[]" is skipped before any parsing, so it gives null.
        if (nfc_idms != null && !nfc_idms.isEmpty() && !"[]".equals(nfc_idms.get(0))) {
            try {
                Log.i("NFC_IDM", "before:" + nfc_idms.get(0));
                // For the entry ["abc"] this yields abc, while the entry "[ ]" passes the check
                // above, parses as an empty array, throws IndexOutOfBoundsException and falls back
                // to the raw text.
                nfc_idm = new Gson().fromJson(nfc_idms.get(0), JsonArray.class).get(0).getAsString();
            } catch (IndexOutOfBoundsException | JsonSyntaxException e) {
                nfc_idm = nfc_idms.get(0);
            }
            Log.i("NFC_IDM", "after:" + nfc_idm);
        }
        return nfc_idm;
    }
    public void setNfc_idms(String nfc_idms) {
        if (this.nfc_idms == null) {
            this.nfc_idms = new ArrayList<>();
        }
        // Clearing first keeps the list at exactly one entry, the value set most recently.
        this.nfc_idms.clear();
        this.nfc_idms.add(nfc_idms);
    }
}
