/*
 * Holds authentication settings as plain mutable state: a first-login flag, a proxy flag and
 * address, on/off switches for NFC, BLE and fingerprint use, and lists of NFC IDm values and BLE
 * addresses. Each setter stores its argument as given and each getter returns the stored value, so
 * list objects are shared with the caller rather than copied.
 */
package jp.co.quarorex.authlibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * 認証設定保持クラス
 *
 */
public class AuthPresenter {
    /**
     * Starts true, so a new instance reports a first login until setFlgFirstLogin(false) is
     * called.
     */
    private boolean mFlgFirstLogin = true;
    private boolean mFlgProxySetting = false;
    private String mProxyAddress = "";
    //NFC
    private boolean useNfc = false;
    /**
     * Starts as an empty list and stays non-null unless setNfcIdmList is given null; the BLE list
     * below behaves the same way.
     */
    private List<String> mNfcIdmList = new ArrayList<>();
    //BLE
    private boolean useBle = false;
    private List<String> mBleAddressList = new ArrayList<>();
    //指紋認証
    private boolean useFingerPrint = false;

    public void  setFlgFirstLogin(boolean flg){
        this.mFlgFirstLogin = flg;
    }

    public boolean isFlgFirstLogin(){
        return this.mFlgFirstLogin;
    }

    public void  setFlgProxySetting(boolean flg){
        this.mFlgProxySetting = flg;
    }

    public boolean isFlgProxySetting(){
        return this.mFlgProxySetting;
    }

    public void setProxyAddress(String proxyAddress){
        this.mProxyAddress = proxyAddress;
    }

    public String getProxyAddress(){
        return this.mProxyAddress;
    }

    public void setUseNfc(boolean useNfc){
        this.useNfc = useNfc;
    }

    public boolean isUseNfc(){
        return this.useNfc;
    }

    public void setNfcIdmList(List<String> nfcIdmList){
        this.mNfcIdmList = nfcIdmList;
    }

    public List<String> getNfcIdmList(){
        return this.mNfcIdmList;
    }

    public void setUseBle(boolean useBle){
        this.useBle = useBle;
    }

    public boolean isUseBle(){
        return this.useBle;
    }

    public void setBleAddressList(List<String> bleAddressList){
        this.mBleAddressList = bleAddressList;
    }

    public List<String> getBleAddressList(){
        return this.mBleAddressList;
    }

    public void setUseFingerPrint(boolean useFingerPrint){
        this.useFingerPrint = useFingerPrint;
    }

    public boolean isUseFingerPrint(){
        return this.useFingerPrint;
    }
}
