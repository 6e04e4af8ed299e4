/*
 * Settings screen opened from the drawer. It shows the user image, the registered NFC IDs and the
 * Bluetooth devices, and hands every edit to a listener instead of changing any data itself. All
 * state is static: setSettingParameter and the two visibility setters must run before the activity
 * starts, because onCreate and setList read those fields directly. After the data changes,
 * updateUserImage or updateList redraw the screen, but only while sStaticSelf is set between
 * onResume and onPause. Otherwise the next onResume redraws from the static fields.
 */
package jp.co.quarorex.navigationdrawerlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/*******************************************************
 *  端末設定画面(ドロワーのヘッダーから開く)
 *  ユーザー画像、登録済みのNFC(IDm)とBluetooth端末の一覧・追加・削除
 *******************************************************/
public class DrawerSettingActivity extends Activity {

    // 表示中のインスタンス(onResume～onPause)
    private static DrawerSettingActivity sStaticSelf;

    /**
     * Receives every add, delete and image-edit action. It must be set through setSettingParameter
     * before any button on this screen is tapped.
     */
    private static NavigationDrawerActivity.NavigationDrawerListener sListener;
    private static Drawable sLogo;
    private static int sColor;
    private static Bitmap sUserImage;
    /**
     * Registered NFC IDs, one row each. An empty array gives an empty list, and setList reads its
     * length, so it must not be null.
     */
    private static String[] sIdm;
    /**
     * Parallel to sBtAddr: index i in both arrays describes the same device. setList loops over
     * the length of sBtAddr, so this array must be at least as long.
     */
    private static String[] sBtName;
    private static String[] sBtAddr;
    /**
     * Read only in onCreate, so a change applies the next time the activity is created.
     */
    private static boolean sNfcListVisible;
    private static boolean sBtListVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_setting_drawerlib);

        // The header color and logo come from the static fields, so setSettingParameter must have
        // been called before this activity is launched.
        findViewById(R.id.setting_header_drawerlib).setBackgroundColor(sColor);
        ((ImageView) findViewById(R.id.setting_logo_drawerlib)).setImageDrawable(sLogo);
        findViewById(R.id.nfc_layout_drawerlib).setVisibility(sNfcListVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.bt_layout_drawerlib).setVisibility(sBtListVisible ? View.VISIBLE : View.GONE);

        findViewById(R.id.setting_user_image_drawerlib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image edit needs only the action code, so the index, element and data are
                // passed as 0, null and null.
                sListener.settingDeviceAction(NavigationDrawerActivity.EDIT_USER_IMAGE, 0, null, null);
            }
        });
        findViewById(R.id.nfc_add_drawerlib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current ID array is sent with the add request. The displayed list does not
                // change here.
                sListener.settingDeviceAction(NavigationDrawerActivity.REGIST_NFC, 0, null, sIdm);
            }
        });
        findViewById(R.id.bt_add_drawerlib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add request carries the current address array. New rows appear only after
                // the arrays are replaced and the screen is redrawn.
                sListener.settingDeviceAction(NavigationDrawerActivity.REGIST_BLUETOOTH, 0, null, sBtAddr);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here instead of in onCreate means updateList redraws only a screen that is
        // in the foreground.
        sStaticSelf = this;
        // Redrawing on every resume picks up changes made while another screen was on top.
        setList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the reference stops updateList from redrawing a paused screen.
        sStaticSelf = null;
    }

    // ユーザー画像と登録済み端末の一覧を表示する
    private void setList() {
        ((ImageView) findViewById(R.id.setting_user_image_drawerlib)).setImageBitmap(sUserImage);

        LinearLayout nfcList = (LinearLayout) findViewById(R.id.nfc_list_drawerlib);
        // Rows are rebuilt from scratch each time, so removed devices disappear and each row index
        // matches its array position.
        nfcList.removeAllViews();
        for (int i = 0; i < sIdm.length; i++) {
            // NFC rows get no btData, so addRow hides their delete button. For example, two IDs
            // give rows 0 and 1, neither of which can be deleted.
            addRow(nfcList, i, sIdm[i], null);
        }

        LinearLayout btList = (LinearLayout) findViewById(R.id.bt_list_drawerlib);
        btList.removeAllViews();
        for (int i = 0; i < sBtAddr.length; i++) {
            // The row text puts the name above the address. btData keeps both, so the confirmation
            // can show the name and the listener receives the pair; for example, i = 1 shows
            // sBtName[1] over sBtAddr[1].
            addRow(btList, i, sBtName[i] + "\n" + sBtAddr[i], new String[]{sBtName[i], sBtAddr[i]});
        }
    }

    // btDataがある行(Bluetooth端末)には削除ボタンを表示する
    private void addRow(LinearLayout list, final int which, final String element, final String[] btData) {
        // Inflating against the list with attachToRoot false gives the row the list's layout
        // params. The row is attached explicitly at the end.
        View row = getLayoutInflater().inflate(R.layout.setting_list_item_drawerlib, list, false);
        ((TextView) row.findViewById(R.id.element_drawerlib)).setText(element);
        View delete = row.findViewById(R.id.delete_drawerlib);
        if (btData == null) {
            delete.setVisibility(View.GONE);
        } else {
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A delete is confirmed in a dialog first, and cancel dismisses it without
                    // calling the listener.
                    new AlertDialog.Builder(DrawerSettingActivity.this)
                            .setMessage(getString(R.string.bt_delete_confirm_drawerlib, btData[NavigationDrawerActivity.BT_NAME]))
                            .setPositiveButton(R.string.delete_drawerlib, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    // which is the row's index in sBtAddr, and element is the
                                    // shown "name\naddress" text. Nothing here removes the row; it
                                    // stays until updateList or the next onResume redraws from new
                                    // arrays.
                                    sListener.settingDeviceAction(NavigationDrawerActivity.UNREGIST_BLUETOOTH, which, element, btData);
                                }
                            })
                            .setNegativeButton(R.string.cancel_drawerlib, null)
                            .show();
                }
            });
        }
        list.addView(row);
    }

    public static void setSettingParameter(NavigationDrawerActivity.NavigationDrawerListener listener, Drawable logo, int color,
                                           Bitmap userImage, String[] idm, String[] btName, String[] btAddr) {
        // Only references are stored, and the arrays are read again on every setList. Replacing
        // them means calling this method again and then updateList.
        sListener = listener;
        sLogo = logo;
        sColor = color;
        sUserImage = userImage;
        sIdm = idm;
        sBtName = btName;
        sBtAddr = btAddr;
    }

    public static void updateUserImage(Bitmap userImage) {
        sUserImage = userImage;
        // Redraws at once if the screen is showing; otherwise the stored bitmap is used at the
        // next onResume.
        updateList();
    }

    // 表示中の場合のみ一覧を更新する(非表示の場合は次のonResumeで更新)
    public static void updateList() {
        if (sStaticSelf != null) {
            sStaticSelf.setList();
        }
    }

    public static void setNfcListVisibility(boolean isVisible) {
        // Applies only to an activity created after this call, since onCreate reads the flag once.
        sNfcListVisible = isVisible;
    }

    public static void setBtListVisibility(boolean isVisible) {
        // Same timing as the NFC flag: the setting is read once, in onCreate.
        sBtListVisible = isVisible;
    }
}
