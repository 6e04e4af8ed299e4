/*
 * Holder for one registered Bluetooth device, made of a display name and its address, with a
 * getter and setter for each.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

/**
 * 登録済みBluetooth端末
 */
public class BtAddress {

    private String name;
    private String bt_addr;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBt_addr() {
        return bt_addr;
    }

    public void setBt_addr(String bt_addr) {
        this.bt_addr = bt_addr;
    }
}
