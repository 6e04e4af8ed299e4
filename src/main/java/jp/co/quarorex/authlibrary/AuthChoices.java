/*
 * The contract for each sign-in method: authReady decides whether it can be used, then startAuth
 * and stopAuth bracket listening. Results go to the host's AuthListener.
 */
package jp.co.quarorex.authlibrary;

public interface AuthChoices {
    interface AuthListener {
        void onAuthIdPw(String cid, String userId, String password);
        void onAuthNfc(String idm);
        void onAuthBle(String addr);
        void onAuthFingerPrint();
        void onSettingProxy(String address);
        void onActionDebug();
    }
    boolean authReady();
    void startAuth();
    void stopAuth();
}
