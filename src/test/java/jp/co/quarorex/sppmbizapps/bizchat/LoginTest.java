package jp.co.quarorex.sppmbizapps.bizchat;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;
import jp.co.quarorex.sppmbizapps.bizchat.activity.LoginActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.MainActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.PermissionActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.SettingActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.SplashActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in from the launcher (issue 6): first login, auto-login, identity check, timeout, settings. */
public class LoginTest extends AppTestBase {

    private static final String LOGIN = "/api_login/login";

    /** The next start of the app: the launcher again, with the stored settings. */
    private SplashActivity restart() {
        BizchatApplication.initBaseInfo(app);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private DateBaseHelper db(boolean encrypted) {
        return Utils.openDataBaseHelper(app, encrypted);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types taro's company id, id and the password on the first-login screen and taps login. */
    private static void signIn(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.cid_authlib)).setText(CID);
        ((EditText) login.findViewById(R.id.user_id_authlib)).setText(TARO);
        ((EditText) login.findViewById(R.id.password_authlib)).setText(password);
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.password_authlib));
        login.findViewById(R.id.loginButton_authlib).performClick();
    }

    @Test
    public void firstLoginReachesMainWithServerTalks() {
        MainActivity main = firstLogin();
        assertTrue(texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("営業チーム(3)", "佐藤 花子")));
        assertEquals("営業チーム", db(false).selectById(TalkInfo.class, "4").getName());
        assertEquals("2,3", db(false).selectById(TalkInfo.class, "4").getMemberList());
        assertEquals("hanako", db(false).selectById(UserInfo.class, "2").getLogin_id());
        assertTrue(prefs().getBoolean("initiated", false));
        assertEquals(30, prefs().getInt("session_time", 0));
    }

    @Test
    public void wrongPasswordStaysOnLoginScreenWithServerMessage() {
        LoginActivity login = launchFresh();
        signIn(login, "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The password is wrong.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs().getBoolean("initiated", false));
    }

    /** Below the server's lowest version, login shows the force-update notice; its OK opens the store page. */
    @Test
    public void oldVersionIsSentToStore() {
        LoginActivity login = launchFresh();
        server.setMinVersion("1.5.2"); // ties with the app's "1.5.1(build 17.10.051)" on its first two numbers
        signIn(login, TARO_PW);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_force_update_msg), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=jp.co.quarorex.sppmbizapps.bizchat", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(login.isFinishing());
    }

    /** Auto-login whose user-detail request fails opens the main screen with the stored user. */
    @Test
    public void autoLoginOpensMainWhenUserDetailFails() {
        firstLogin();
        server.setDown("/api_user/get_user_detail", true);
        restart();
        next(MainActivity.class);
    }

    @Test
    public void autoLoginOpensMainWithoutLoginScreen() {
        firstLogin();
        Map<String, String> firstLogin = server.lastParams(LOGIN);
        server.setSetting("session_time", "45");
        restart();
        next(MainActivity.class);
        assertTrue(server.lastParams(LOGIN) != firstLogin);
        assertEquals(TARO, server.lastParams(LOGIN).get("login_id"));
        assertEquals(45, prefs().getInt("session_time", 0));
    }

    @Test
    public void identityCheckSignInOpensMain() {
        server.setSetting("flg_identify", "on");
        firstLogin();
        restart();
        LoginActivity login = next(LoginActivity.class);
        assertNull(login.getIntent().getType());
        assertEquals(TARO, text(login, R.id.user_id_authlib)); // idpw_type 1: the id only
        assertEquals("", text(login, R.id.password_authlib));
        ((EditText) login.findViewById(R.id.password_authlib)).setText(TARO_PW);
        login.findViewById(R.id.loginButton_authlib).performClick();
        next(MainActivity.class);
    }

    /** The user leaves the main screen and comes back after the session time. */
    private void resumeAfterSession(MainActivity main) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        prefs().edit().putLong("last_time", System.currentTimeMillis() - 31 * 60 * 1000L).commit();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle();
    }

    @Test
    public void sessionTimeoutReturnsToIdentityCheck() {
        server.setSetting("flg_identify", "on");
        MainActivity main = firstLogin();
        resumeAfterSession(main);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(next(LoginActivity.class).getIntent().getType());
        assertTrue(main.isFinishing());
    }

    @Test
    public void sessionTimeoutWithoutIdentifyLogsInSilently() {
        MainActivity main = firstLogin();
        Map<String, String> firstLogin = server.lastParams(LOGIN);
        resumeAfterSession(main);
        waitFor(() -> server.lastParams(LOGIN) != firstLogin);
        assertEquals(TARO_PW, server.lastParams(LOGIN).get("pass_word"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // only the login's progress, closed
        assertFalse(main.isFinishing());
    }

    @Test
    public void encryptedLoginStoresTalksInEncryptedDatabase() throws Exception {
        server.setSetting("flg_encryption", "on");
        signIn(launchFresh(), TARO_PW);
        // Each open of the encrypted file derives its key: on a busy machine this outlasts next()'s wait.
        for (long end = System.currentTimeMillis() + 90000; shadowOf(app).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) idle();
        MainActivity main = next(MainActivity.class);
        assertTrue(texts(main.getWindow().getDecorView()).contains("営業チーム(3)"));
        assertEquals(2, db(true).selectAll(TalkInfo.class).size());
        assertEquals(0, db(false).selectAll(TalkInfo.class).size());
        byte[] head = new byte[16];
        try (FileInputStream in = new FileInputStream(app.getDatabasePath("bizchat_encrypted"))) {
            assertEquals(16, in.read(head));
        }
        assertFalse(new String(head, "ISO-8859-1").startsWith("SQLite format 3"));
        restart();
        next(MainActivity.class);
    }

    @Test
    public void debugSettingsSaveServerAndSessionTime() {
        server.setSetting("flg_identify", "on");
        firstLogin();
        quiet(); // the change reaches the app at the restart, not with a sync still under way
        server.setSetting("flg_encryption", "on");
        restart();
        LoginActivity login = next(LoginActivity.class);
        for (int i = 0; i < 10; i++) login.findViewById(R.id.imageLogo_authlib).performClick();
        SettingActivity setting = next(SettingActivity.class);
        waitFor(() -> text(setting, R.id.flg_encryption).length() > 0);
        assertEquals("DB暗号化: ON", text(setting, R.id.flg_encryption));
        String address = "http://127.0.0.1:" + server.getPort();
        ((EditText) setting.findViewById(R.id.server)).setText(address);
        ((EditText) setting.findViewById(R.id.session_time)).setText("5");
        setting.findViewById(R.id.save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(setting.isFinishing());
        assertEquals(address, prefs().getString("server", null));
        assertEquals(5, prefs().getInt("session_time", 0));
        assertTrue(db(false).selectAll(TalkInfo.class).isEmpty());
        restart();
        assertEquals("login_first", next(LoginActivity.class).getIntent().getType());
    }

    /** An empty session time keeps the saved one (was: a crash, after the tables were wiped for the new server). */
    @Test
    public void emptySessionTimeKeepsTheSavedOne() {
        LoginActivity login = launchFresh();
        for (int i = 0; i < 10; i++) login.findViewById(R.id.imageLogo_authlib).performClick();
        SettingActivity setting = next(SettingActivity.class);
        int saved = prefs().getInt("session_time", 30);
        ((EditText) setting.findViewById(R.id.server)).setText("http://127.0.0.1:" + server.getPort());
        ((EditText) setting.findViewById(R.id.session_time)).setText("");
        setting.findViewById(R.id.save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(setting.isFinishing());
        assertEquals(saved, prefs().getInt("session_time", 0));
    }

    // Related cases: faults found on the way.

    /** Granting the phone permission returns to the screen the launcher was going to (was: always first login). */
    @Test
    public void permissionScreenReturnsToIdentityCheck() {
        server.setSetting("flg_identify", "on");
        firstLogin();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = restart();
        PermissionActivity permission = next(PermissionActivity.class);
        permission.findViewById(R.id.permission_ok).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        permission.onRequestPermissionsResult(shadowOf(permission).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        assertTrue(permission.isFinishing());
        shadowOf(splash).receiveResult(new Intent(splash, PermissionActivity.class), Activity.RESULT_CANCELED, null);
        assertNull(next(LoginActivity.class).getIntent().getType());
    }

    /**
     * A user in no talk, in an encrypted company: first login goes to the main screen once, without a
     * false no-network toast (was: fell through to the member sync), and the next start logs in
     * though the own user is not in the encrypted database (was: NullPointerException in the splash).
     */
    @Test
    public void userWithoutTalksLogsInAndAutoLogsIn() {
        server.removeTalk("4");
        server.removeTalk("5");
        server.setSetting("flg_encryption", "on");
        firstLogin();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        restart();
        next(MainActivity.class);
    }

    /** Without a device id the first-login screen asks for the phone permission and closes (was: crash). */
    @Test
    public void noDeviceIdAsksForPhonePermission() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        LoginActivity login = launchFresh();
        assertTrue(login.isFinishing());
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(login).getLastRequestedPermission().requestedPermissions));
    }
}
