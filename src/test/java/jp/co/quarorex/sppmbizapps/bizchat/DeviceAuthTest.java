/*
 * Drives the app's screens under Robolectric against AppTestBase's test server, faking NFC tags,
 * bonded Bluetooth devices and fingerprint results through shadows. Sign-in tests first register a
 * device for user "1" on the server. They then call identify, which logs in once with the identify
 * flag on and starts the splash again, so the identity-check screen opens and its controller is
 * kept in login. The device event is simulated next, and the test waits for MainActivity.
 * Registration tests go from deviceSettings into the library's RegistNfc or RegistBle screens and
 * use stepUntil to step the main looper one task at a time, so the progress dialog and the toast
 * can be seen in order.
 */
package jp.co.quarorex.sppmbizapps.bizchat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import jp.co.quarorex.authlibrary.RegistBle;
import jp.co.quarorex.authlibrary.RegistNfc;
import jp.co.quarorex.navigationdrawerlibrary.DrawerSettingActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.LoginActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.MainActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.SplashActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Identity check by NFC card, Bluetooth device and fingerprint; registering and removing those devices. */
public class DeviceAuthTest extends AppTestBase {

    /**
     * IDM is a 16-digit hex card id, which tag turns into 8 bytes. ADDR goes to the first bonded
     * device and ADDR2 to every later one.
     */
    private static final String IDM = "0123456789ABCDEF", ADDR = "AA:BB:CC:DD:EE:01", ADDR2 = "AA:BB:CC:DD:EE:02";

    /** The identity-check screen, once {@link #identify} has opened it. */
    private ActivityController<LoginActivity> login;

    private void nfcOn() {
        // Both declares the NFC feature and enables the default adapter, so the NFC screens find a
        // usable reader.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** Bluetooth on with devices named as given (addresses ADDR, ADDR2) bonded; returns them. */
    private BluetoothDevice[] bonded(String... names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice[] devices = new BluetoothDevice[names.length];
        for (int i = 0; i < names.length; i++) {
            // Only index 0 gets ADDR. A third name would also get ADDR2, and the set built below
            // would then hold fewer devices than names.
            devices[i] = adapter.getRemoteDevice(i == 0 ? ADDR : ADDR2);
            shadowOf(devices[i]).setName(names[i]);
        }
        // The adapter reports exactly these devices as bonded.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
        return devices;
    }

    private static Intent tag(String idm) {
        byte[] id = new byte[8];
        // Each pair of hex digits is parsed base 16 into one byte, so a 16-character id yields the
        // 8-byte id. A shorter string throws StringIndexOutOfBoundsException.
        for (int i = 0; i < 8; i++) id[i] = (byte) Integer.parseInt(idm.substring(2 * i, 2 * i + 2), 16);
        // The mock tag offers only NFC_F, with an empty extras bundle. The id is also put in
        // EXTRA_ID for screens that read it from the intent.
        Tag tag = Tag.createMockTag(id, new int[]{TagTechnology.NFC_F}, new Bundle[]{new Bundle()}, 1);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    /** First login with the identify flag on, then a new start: the identity-check screen. */
    private LoginActivity identify(int icon) {
        return identify(icon, false);
    }

    private LoginActivity identify(int icon, boolean userRecordLost) {
        server.setSetting("flg_identify", "on");
        firstLogin();
        // Removes the plain database's user row with id 1 before the restart, so the check must
        // work without the stored user.
        if (userRecordLost) Utils.openDataBaseHelper(app, false).delete(UserInfo.class, "id=?", new String[]{"1"});
        // Building the splash again stands for a new app start, which is expected to route to
        // LoginActivity in identity-check mode.
        Robolectric.buildActivity(SplashActivity.class).setup();
        login = started(LoginActivity.class);
        // The icon passed in belongs to the method under test, and its visibility shows the screen
        // offers that method.
        assertEquals(View.VISIBLE, login.get().findViewById(icon).getVisibility());
        return login.get();
    }

    /** First login, then the drawer header: the device-settings screen. */
    private DrawerSettingActivity deviceSettings() {
        MainActivity main = firstLogin();
        main.findViewById(jp.co.quarorex.navigationdrawerlibrary.R.id.header_layout_drawerlib).performClick();
        return next(DrawerSettingActivity.class);
    }

    private static void toast(String text) {
        // Polls until the latest toast has exactly this text. An earlier identical toast that is
        // still the latest also passes.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void nfcCardSignsIn() {
        // The card is registered on the server for user "1" before the check, so there is a card
        // to match.
        server.call("1", "/api_user/regist_nfc_device", "nfc_idm", IDM);
        nfcOn();
        LoginActivity activity = identify(R.id.nfcIcon_authlib, true); // also with the user's record missing here
        // The identity screen must have NFC foreground dispatch enabled for itself.
        assertEquals(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());
        // This id differs from IDM only in its last digit, and it is refused with a toast that
        // names it.
        login.newIntent(tag("0123456789ABCDEE"));
        toast(app.getString(R.string.nfc_disable_authlib, "0123456789ABCDEE"));
        login.newIntent(tag(IDM));
        next(MainActivity.class);
    }

    @Test
    public void bluetoothDeviceNearbySignsIn() {
        server.call("1", "/api_user/regist_bt_device", "bt_name", "Tag", "bt_addr", ADDR);
        BluetoothDevice device = bonded("Tag")[0];
        identify(R.id.bleIcon_authlib);
        // Two GATT objects means the screen tried the device twice without a connection report.
        waitFor(() -> shadowOf(device).getBluetoothGatts().size() == 2); // out of range for two checks
        assertEquals(1, open(device)); // each check closes the one before
        login.pause(); // left: its connections close, and a late report from one signs nobody in
        // After the pause, no connection to the device stays open.
        assertEquals(0, open(device));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // A connected report that arrives after the pause starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        login.resume();
        // On resume, checking starts again with exactly one open connection.
        waitFor(() -> open(device) == 1);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        next(MainActivity.class);
        // The connected report leads to exactly one start of MainActivity.
        assertNull(shadowOf(app).getNextStartedActivity()); // signed in once
    }

    /** The device's GATT connections not yet closed. */
    private static long open(BluetoothDevice device) {
        // The shadow keeps closed GATT objects in its list, so only those not yet closed are
        // counted.
        return shadowOf(device).getBluetoothGatts().stream().filter(gatt -> !shadowOf(gatt).isClosed()).count();
    }

    @Test
    public void fingerprintSignsIn() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Hardware present plus one enrolled fingerprint makes the screen offer fingerprint
        // sign-in.
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
        identify(R.id.fingerPrintIcon_authlib);
        // A failed match shows the failure toast and keeps the screen open, and the success that
        // follows signs in.
        fingerprint.authenticationFails();
        toast(app.getString(R.string.fp_failed_message_authlib));
        fingerprint.authenticationSucceeds();
        next(MainActivity.class);
    }

    /** Device settings -> add NFC -> a card read -> confirm: the registration under way. */
    private ActivityController<RegistNfc> confirmCard(DrawerSettingActivity settings) {
        settings.findViewById(R.id.nfc_add_drawerlib).performClick();
        // The screen gets window focus before the card arrives, as a screen in the foreground
        // would have.
        ActivityController<RegistNfc> regist = started(RegistNfc.class).windowFocusChanged(true);
        regist.newIntent(tag(IDM));
        // The latest dialog is the confirmation for the read card, and its add button starts the
        // registration.
        click(ShadowDialog.getLatestDialog(), R.id.add_authlib);
        return regist;
    }

    /** Runs the main looper one task at a time (the app's threads post to it) until the condition holds. */
    private static void stepUntil(Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop gives up after 20 seconds and fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When the looper is idle, it sleeps 10 ms so background threads can post. Otherwise
            // it runs a single task and rechecks, so short-lived states such as the progress
            // dialog are seen.
            if (looper.isIdle()) Thread.sleep(10);
            else looper.runOneTask();
        }
    }

    /** Steps until the toast; the registering dialog must stay up until the server holds the device. */
    private static void registered(String toast, Callable<Boolean> onServer) throws Exception {
        stepUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The test fails if a ProgressDialog is the latest dialog and already hidden while the
            // server does not yet hold the device.
            assertTrue(!(dialog instanceof ProgressDialog) || dialog.isShowing() || onServer.call());
            return toast.equals(ShadowToast.getTextOfLatestToast());
        });
        // The progress dialog must still be the latest dialog when the toast appears.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void nfcCardIsRegistered() throws Exception {
        nfcOn();
        DrawerSettingActivity settings = deviceSettings();
        // The server answers after 4000 ms.
        slowServer(4000); // the screen shows the registering dialog meanwhile
        long start = System.currentTimeMillis();
        ActivityController<RegistNfc> regist = confirmCard(settings);
        stepUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog must appear within 2 seconds while the server takes 4, so it is
        // shown before the reply.
        assertTrue(System.currentTimeMillis() - start < 2000);
        registered(app.getString(R.string.is_registed, IDM), () -> server.nfcIdms("1").contains(IDM));
        // On success the screen finishes, the card id is stored under "nfc_idm", and the settings
        // screen lists it.
        assertTrue(regist.get().isFinishing());
        assertEquals(IDM, prefs().getString("nfc_idm", null));
        assertTrue(texts(settings.getWindow().getDecorView()).contains(IDM));
    }

    /** NFC off: the screen opens the system's NFC settings and, back from them with NFC on, reads the card. */
    @Test
    public void nfcSettingsLeadBackToRegistration() {
        nfcOn();
        // NFC is supported but switched off, so the registration screen shows its error button.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        deviceSettings().findViewById(R.id.nfc_add_drawerlib).performClick();
        ActivityController<RegistNfc> regist = started(RegistNfc.class);
        regist.get().findViewById(R.id.error_button_authlib).performClick();
        // The error button opens the system's NFC settings.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Pausing, stopping and then restarting with NFC on stands for the trip to the system
        // settings and back.
        regist.pause().stop();
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        regist.restart().resume().windowFocusChanged(true);
        assertFalse(regist.get().isFinishing());
        assertEquals(View.VISIBLE, regist.get().findViewById(R.id.auth_nfc_authlib).getVisibility());
        regist.newIntent(tag(IDM));
        // A card read after the return opens a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Leaving the registration screen (Home) while the server works: the registration still ends. */
    @Test
    public void nfcRegistrationEndsAfterLeavingTheScreen() throws Exception {
        nfcOn();
        ActivityController<RegistNfc> regist = confirmCard(deviceSettings());
        stepUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The screen is left while the progress dialog shows.
        regist.pause().stop();
        // The success toast and the stored id still follow.
        toast(app.getString(R.string.is_registed, IDM));
        assertEquals(IDM, prefs().getString("nfc_idm", null));
    }

    @Test
    public void bluetoothDeviceIsRegistered() throws Exception {
        server.call("1", "/api_user/regist_bt_device", "bt_name", "Tag", "bt_addr", ADDR);
        bonded("Tag", "Band");
        DrawerSettingActivity settings = deviceSettings();
        settings.findViewById(R.id.bt_add_drawerlib).performClick();
        ListView list = (ListView) started(RegistBle.class).get().findViewById(R.id.bleList_authlib);
        // The list order is not fixed, so the row whose text holds ADDR2 ("Band") is found. The
        // other row is "Tag", already registered on the server.
        int band = list.getItemAtPosition(0).toString().contains(ADDR2) ? 0 : 1;
        View tag = list.getAdapter().getView(1 - band, null, list), row = list.getAdapter().getView(band, null, list);
        // A registered device's row is dark gray, and an unregistered one is grey200.
        assertEquals(app.getColor(R.color.dark_gray_authlib), ((ColorDrawable) tag.getBackground()).getColor());
        assertEquals(app.getColor(R.color.grey200_authlib), ((ColorDrawable) row.getBackground()).getColor());
        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick(tag, 1 - band, 0);
        // Clicking the registered row opens no new dialog.
        assertEquals(before, ShadowDialog.getLatestDialog());
        server.setDown("/api_user/regist_bt_device", true); // the first try fails and may be made again
        list.performItemClick(row, band, 0);
        click(ShadowDialog.getLatestDialog(), R.id.add_authlib);
        // Waits until the progress dialog has closed after the failed request.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        server.setDown("/api_user/regist_bt_device", false);
        Dialog failed = ShadowDialog.getLatestDialog();
        list.performItemClick(row, band, 0);
        // The retry opens a new dialog, so the failure left the row usable.
        assertNotSame(failed, ShadowDialog.getLatestDialog());
        click(ShadowDialog.getLatestDialog(), R.id.add_authlib);
        // Two addresses on the server: ADDR from the start and ADDR2 from this registration.
        registered(app.getString(R.string.is_registed, "Band"), () -> server.btAddresses("1").size() == 2);
        assertTrue(prefs().getString("bt_addresses", "").contains(ADDR2));
        // Each device is listed as its name and address on two lines.
        assertTrue(texts(settings.getWindow().getDecorView()).contains("Band\n" + ADDR2));
    }

    @Test
    public void bluetoothDeviceIsRemoved() {
        server.call("1", "/api_user/regist_bt_device", "bt_name", "Tag", "bt_addr", ADDR);
        DrawerSettingActivity settings = deviceSettings();
        assertTrue(texts(settings.getWindow().getDecorView()).contains("Tag\n" + ADDR));
        // The delete button asks for confirmation, which is given through the alert's positive
        // button.
        settings.findViewById(R.id.delete_drawerlib).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        toast(app.getString(R.string.bt_delete_success));
        // The device is gone from the server, the stored "bt_addresses" and the settings list.
        assertEquals(Collections.emptyList(), server.btAddresses("1"));
        assertFalse(prefs().getString("bt_addresses", "").contains(ADDR));
        assertFalse(texts(settings.getWindow().getDecorView()).contains("Tag\n" + ADDR));
    }
}
