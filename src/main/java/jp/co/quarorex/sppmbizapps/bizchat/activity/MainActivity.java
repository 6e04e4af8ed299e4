/*
 * Runs the main screen: a two-page pager (talk list at position 0, member list at 1) placed inside
 * a navigation-drawer frame, plus the drawer menu and its actions. onCreate inflates the pager
 * layout on its own, binds it, opens the local database, builds the menu items in the fixed order
 * the *_COLMUN indexes expect, wires tabs and page-change styling, registers two refresh receivers
 * and hands profile and device data to the drawer. mIdmList, mBtNameList and mBtAddrList mirror
 * the stored base info, and they are rebuilt from it after each successful server registration or
 * unregistration before being pushed back to the drawer. The receivers registered in onCreate are
 * unregistered in onDestroy, and the static active flag is set in onResume and cleared in
 * onDestroy.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jp.co.quarorex.authlibrary.RegistBle;
import jp.co.quarorex.authlibrary.RegistNfc;
import jp.co.quarorex.authlibrary.UtilAuth;
import jp.co.quarorex.navigationdrawerlibrary.DrawerMenuItem;
import jp.co.quarorex.navigationdrawerlibrary.HtmlActivity;
import jp.co.quarorex.navigationdrawerlibrary.NavigationDrawerActivity;
import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.adapter.TalkListAdapterForTalkListFragment;
import jp.co.quarorex.sppmbizapps.bizchat.fragment.MemberListFragment;
import jp.co.quarorex.sppmbizapps.bizchat.fragment.TalkListFragment;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.BaseInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.BtAddress;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostRegistBtDeviceLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostRegistNfcDeviceLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostUnregistBtDeviceLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.NfcBtDeviceResponse;
import jp.co.quarorex.sppmbizapps.bizchat.service.BizChatWearableListenerService;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.LogUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.NonSwipeableViewPager;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.SystemUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements several callbacks at once: the drawer listener is passed to setDrawerParameter, and
 * this instance is the registration listener given to RegistNfc and RegistBle, which later call
 * onRegistNfc and onRegistBle.
 */
public class MainActivity extends NavigationDrawerActivity implements SmartTabLayout.TabProvider,
        TalkListAdapterForTalkListFragment.Callback, NavigationDrawerActivity.NavigationDrawerListener,
        RegistNfc.RegistNfcListener, RegistBle.RegistBleListener {

    /**
     * onRequestPermissionsResult acts only on this request code; any other code falls through its
     * switch with no effect.
     */
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSIONS_CALLBACK = 2000;

    /**
     * These three fields are filled from mainView in onCreate, not from the content view, so they
     * are usable only after ButterKnife.bind there and are nulled by the generated unbind.
     */
    @Bind(R.id.view_pager)
    NonSwipeableViewPager viewPager;
    @Bind(R.id.title)
    TextView title;
    @Bind(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Static and public; it is set true on every onResume and cleared only in onDestroy, so it
     * stays true while this screen is paused or stopped.
     */
    public static boolean active = false;

    private static final String TAG = "MainActivity";

    private SmartTabLayout viewPagerTab;
    private FragmentPagerItemAdapter adapter;
    /**
     * Alias of this used as the Context inside anonymous classes, where a bare this would mean the
     * inner object.
     */
    private Activity mSelf = this;

    /**
     * Indexes into mMenuItemList. They hold only because onCreate adds items in exactly this
     * order, so adding, removing or moving a menu item there means renumbering these.
     */
    private static final int BIZ_ANPI_COLMUN = 0;				// メニュー項目 - BizAnpi
    private static final int BIZ_LOG_COLMUN = 1;                // メニュー項目 - BizLog
    private static final int BIZ_REPORT_COLMUN = 2;             // メニュー項目 - BizReport
    private static final int NOTIFICATION_COLMN = 3;            // メニュー項目 - Notification
    private static final int WATCH_COLMUN = 4;                  // メニュー項目 - Watch
    private static final int LICENSE_COLMUN = 5;                // メニュー項目 - License
    private static final int RULE_COLMUN = 6;                   // メニュー項目 - 規約
    private static final int INFORMATION_COLMUN = 7;            // メニュー項目 - アプリ情報
    private static final int PROXY_SETTING_COLMUN = 8;          // メニュー項目 - Proxy


    /**
     * These titles label the first three drawer items and are the text
     * navigationMenuItemClickListener compares against.
     */
    private static final String BIZ_ANPI = "BizAnpi";
    private static final String BIZ_LOG = "BizLog";
    private static final String BIZ_REPORT = "BizReport";
    private List<DrawerMenuItem> mMenuItemList;


    /**
     * NFC・Bluetooth登録用
     */
    private List<String> mIdmList;
    /**
     * The name and address lists are parallel: index i of each describes the same device, so they
     * are always cleared and refilled together. mIdmList holds at most one entry, because BaseInfo
     * supplies a single IDm.
     */
    private List<String> mBtNameList;
    private List<String> mBtAddrList;

    /**
     * 連携アプリのパッケージ名
     */
    private static final String BIZ_ANPI_URL = "jp.co.quarorex.sppmbizapps.bizanpi";
    /**
     * These values are package names passed to moveBizApps and, when it returns false, to
     * showGooglePlay.
     */
    private static final String BIZ_LOG_URL = "jp.co.quarorex.sppmbizapps.bizlog";
    private static final String BIZ_REPORT_URL = "jp.co.quarorex.sppmbizapps.bizreport";

    /**
     * Opened once in onCreate. It is then used on the UI thread, by the startup thread that loads
     * users, and by hideTalk.
     */
    private DateBaseHelper dataBaseHelper;

    /**
     * Both receivers are built with the activity, registered in onCreate and unregistered in
     * onDestroy, and each refreshes the page at position 0.
     */
    private UpdateTalkListReceiver updateTalkListReceiver = new UpdateTalkListReceiver();
    private TalkRefreshReceiver talkRefreshReceiver = new TalkRefreshReceiver();

    /**
     * This starts true. A denial where the rationale can still be shown sets it false, and the
     * next never-ask-again denial then only resets it to true instead of opening the settings
     * dialog.
     */
    private boolean mShowAppSetting = true;
    /**
     * True only if at least one bonded Bluetooth device existed when onCreate ran; the watch menu
     * item does nothing while it is false.
     */
    private boolean mUseWatch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Paired with endTime to log how long onCreate took, excluding the final view attachment
        // and drawer setup.
        long startTime = System.currentTimeMillis();

        super.onCreate(savedInstanceState);

        // The content view is the drawer library's frame; activity_main is inflated separately and
        // inserted into app_view_drawerlib near the end of onCreate.
        setContentView(R.layout.navigation_drawer_frame_drawerlib);

        //メインViewの生成
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so it gets its layout params only when added to appView.
        View mainView = layoutInflater.inflate(R.layout.activity_main, null);

        // Binds against mainView because the pager, title, toolbar and create-talk ids live in
        // activity_main, which is not yet attached to the content view.
        ButterKnife.bind(this, mainView);

        //WearableListenerServiceを起動し、スマートウォッチからのデータを受け取れるようにする
        Intent serviceIntent = new Intent(this, BizChatWearableListenerService.class);
        startService(serviceIntent);

        // DB Helper の生成・取得
        boolean useSQLCipher = "on".equals(BizchatApplication.getBaseInfo(mSelf).getFlgEncryption());
        // Only the exact flag value "on" selects the encrypted helper; any other value, including
        // null, opens the plain one, and the constant-first equals avoids a null dereference.
        dataBaseHelper = Utils.openDataBaseHelper(mSelf, useSQLCipher);

        // Loads every stored user into the application's name map off the UI thread. The thread is
        // not joined, so onCreate carries on before the map is filled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<UserInfo> userInfoList = dataBaseHelper.selectAll(UserInfo.class);
                BizchatApplication.initUserNameMap(userInfoList);
            }
        }).start();

        /** ドロワーメニュー情報 */
        mMenuItemList = new ArrayList<>();
        mMenuItemList.add(new DrawerMenuItem(ResourcesCompat.getDrawable(
                getResources(), R.drawable.bizmessage, null), BIZ_ANPI));
        mMenuItemList.add(new DrawerMenuItem(ResourcesCompat.getDrawable(
                getResources(), R.drawable.bizlog, null), BIZ_LOG));
        mMenuItemList.add(new DrawerMenuItem(ResourcesCompat.getDrawable(
                getResources(), R.drawable.bizreport, null), BIZ_REPORT));
        mMenuItemList.add(new DrawerMenuItem(null, getString(R.string.notification_title)));

        // ペアリング済みのBluetooth端末があるか調べる
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> btDevices = btAdapter != null ? btAdapter.getBondedDevices() : null;
        // Both branches add exactly one item, which keeps the watch entry at WATCH_COLMUN. The
        // grey variant still matches by title when tapped, but mUseWatch stays false so the tap is
        // ignored.
        if (btDevices == null || btDevices.isEmpty()) {
            // 使用できない場合、ドロワーメニューを灰色にする
            mMenuItemList.add(new DrawerMenuItem(null, getString(R.string.watch_setting_title), "gray"));
        } else {
            mMenuItemList.add(new DrawerMenuItem(null, getString(R.string.watch_setting_title)));
            mUseWatch = true;
        }

        // The last four items fill indexes 5 to 8 in the order the LICENSE, RULE, INFORMATION and
        // PROXY_SETTING constants assume.
        mMenuItemList.add(new DrawerMenuItem(null, getString(R.string.license_title)));           // ライセンス
        mMenuItemList.add(new DrawerMenuItem(null, getString(R.string.rule_title)));              // 規約
        mMenuItemList.add(new DrawerMenuItem(null, getString(R.string.app_info_title)));
        mMenuItemList.add(new DrawerMenuItem(null, getString(R.string.proxy_setting_title)));

        // ドロワーライブラリのツールバーを非表示にする
        View view = findViewById(R.id.tool_bar_drawerlib);
        // The library's toolbar is hidden because the toolbar from activity_main is the one given
        // to setNavigationDrawer below.
        view.setVisibility(View.GONE);
        final LayoutInflater inflater = LayoutInflater.from(this);
        // The page order here is fixed: 0 is TalkListFragment and 1 is MemberListFragment. Every
        // getPage(0) and getPage(1) cast in this class relies on it.
        this.adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add(R.string.talk_title, TalkListFragment.class)
                .add(R.string.user_list, MemberListFragment.class)
                .create());

        this.viewPagerTab = (SmartTabLayout) mainView.findViewById(R.id.view_pager_tab);
        viewPager.setAdapter(this.adapter);
        // With only two pages, a limit of 1 keeps the page beside the current one created as well.
        viewPager.setOffscreenPageLimit(1);
        // This inline provider is the one installed on the tab strip. It builds tab 0 already
        // highlighted to match the pager's initial page, and tab 1 in its plain state.
        viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                View itemView = inflater.inflate(R.layout.custom_tab_icon_and_notification_mark, container, false);
                ImageView icon = (ImageView) itemView.findViewById(R.id.custom_tab_icon);
                TextView iconTitle = (TextView) itemView.findViewById(R.id.tab_title);
                switch (position) {
                    case 0:
                        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.talk_r, null));
                        iconTitle.setText(getString(R.string.talk_title));
                        iconTitle.setTextColor(Color.parseColor("#C1381F"));
                        break;
                    case 1:
                        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tab_menber, null));
                        iconTitle.setText(getString(R.string.member_list_title));
                        break;
                    default:
                        // The adapter holds two pages, so any other position means the adapter and
                        // this switch have gone out of step.
                        throw new IllegalStateException("Invalid position: " + position);
                }
                return itemView;
            }
        });

        // Re-styles both tabs on every page change, so that only the selected tab shows the
        // highlighted icon and text colour, and updates the toolbar title. Tab views exist only
        // after setViewPager below; this runs on later page changes, when both are present.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // 各タブページ間のテキストカラーとアイコン画像を変更するようにする
                ImageView talkIcon = (ImageView)
                        viewPagerTab.getTabAt(0).findViewById(R.id.custom_tab_icon);
                ImageView memberIcon = (ImageView)
                        viewPagerTab.getTabAt(1).findViewById(R.id.custom_tab_icon);
                TextView talkTitle = (TextView)
                        viewPagerTab.getTabAt(0).findViewById(R.id.tab_title);
                TextView memberTitle = (TextView)
                        viewPagerTab.getTabAt(1).findViewById(R.id.tab_title);

                switch (position) {
                    case 0:
                        talkIcon.setImageDrawable(
                                ResourcesCompat.getDrawable(getResources(), R.drawable.talk_r, null));
                        memberIcon.setImageDrawable(
                                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tab_menber, null));
                        talkTitle.setTextColor(Color.parseColor("#C1381F"));
                        memberTitle.setTextColor(Color.parseColor("#bbbbbb"));
                        title.setText(getString(R.string.talk_title));
                        break;
                    case 1:
                        talkIcon.setImageDrawable(
                                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tab_talk, null));
                        memberIcon.setImageDrawable(
                                ResourcesCompat.getDrawable(getResources(), R.drawable.menber_r, null));
                        talkTitle.setTextColor(Color.parseColor("#bbbbbb"));
                        memberTitle.setTextColor(Color.parseColor("#C1381F"));
                        title.setText(R.string.member_list_title);

                        // スワイプ中でも強制的にRefreshをかけるようにする
                        MemberListFragment memberListFragment = (MemberListFragment) adapter.getPage(1);
                        if (memberListFragment != null) {
                            memberListFragment.refresh();
                        }
                        break;
                    default:
                        throw new IllegalStateException("Invalid position: " + position);
                }
            }
        });
        viewPagerTab.setViewPager(viewPager);

        // hideTalk broadcasts "talk_list_refresh". Both actions lead to the same refresh of the
        // talk list page.
        registerReceiver(this.talkRefreshReceiver, new IntentFilter("talk_list_refresh"));
        registerReceiver(this.updateTalkListReceiver, new IntentFilter("update_talk_list"));

        // ドロワーの初期表示
        Bitmap icon = Utils.readImageBitmap(mSelf, BizchatApplication.getBaseInfo(mSelf).getUserId());
        if (icon == null) {
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.defalut_one_image);
        }

        String userName = null, userKana = null;
        String myId = BizchatApplication.getBaseInfo(mSelf).getUserId();
        // Runs on the UI thread. If the user's own row is missing, the name and kana stay null and
        // are passed to the drawer as null.
        UserInfo userInfo = dataBaseHelper.selectById(UserInfo.class, myId);
        if (userInfo != null) {
            userName = userInfo.getName();
            userKana = userInfo.getKana();
        }

        // Passing this registers the activity as the drawer's listener, which receives
        // navigationMenuItemClickListener and settingDeviceAction.
        NavigationDrawerActivity.setDrawerParameter(icon, userName, userKana, ResourcesCompat.getColor(getResources(), R.color.service_color, null), mMenuItemList, this);

        // An empty or missing stored IDm leaves the list empty, so the drawer gets a zero-length
        // array rather than one with an empty entry.
        mIdmList = new ArrayList<>(0);
        if (!TextUtils.isEmpty(BizchatApplication.getBaseInfo(mSelf).getNfcIdm())) {
            mIdmList.add(BizchatApplication.getBaseInfo(mSelf).getNfcIdm());
        }

        mBtNameList = new ArrayList<>(0);
        mBtAddrList = new ArrayList<>(0);
        // The device list may be null when nothing is stored; in that case both lists stay empty.
        List<BtAddress> btAddresses = BizchatApplication.getBaseInfo(mSelf).getBtAddresses();

        if (btAddresses != null) {
            for (BtAddress btAddress : btAddresses) {
                mBtNameList.add(btAddress.getName());
                mBtAddrList.add(btAddress.getBt_addr());
            }
        }

        NavigationDrawerActivity.setSettingParameter(mIdmList.toArray(new String[mIdmList.size()]),
                mBtNameList.toArray(new String[mBtNameList.size()]),
                mBtAddrList.toArray(new String[mBtAddrList.size()]));

        // These calls show or hide the drawer's NFC and Bluetooth device lists according to the
        // stored feature flags.
        NavigationDrawerActivity.setSettingNfcListVisibility(BizchatApplication.getBaseInfo(mSelf).isFlgNfc());
        NavigationDrawerActivity.setSettingBtListVisibility(BizchatApplication.getBaseInfo(mSelf).isFlgBle());

        long endTime = System.currentTimeMillis();
        LogUtils.i("time", TAG + " - onCreate : " + (endTime - startTime));

        // ドロワーメニューにメインViewを追加
        LinearLayout appView = (LinearLayout) findViewById(R.id.app_view_drawerlib);
        // Index 1 inserts mainView as the second child of the library's container and stretches it
        // to fill the parent.
        appView.addView(mainView, 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ドロワーライブラリの初期化
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawerLayout_drawerlib);
        // Needs the bound toolbar, so it must stay after ButterKnife.bind.
        NavigationDrawerActivity.setNavigationDrawer(this, toolbar, drawer);

        // 中央のViewライブラリNavigationViewからメニューを呼び出す
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView_drawerlib);
        NavigationDrawerActivity.setDrawerMenu(navigationView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // checkOutOfTime runs on every resume before active is set; saveLastTime is its
        // counterpart in onPause.
        SystemUtils.checkOutOfTime(this);
        active = true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawerLayout_drawerlib);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SystemUtils.saveLastTime(this);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawerLayout_drawerlib);
        // The drawer is closed on pause, so the screen returns with the drawer shut.
        drawer.closeDrawers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        active = false;
        // These calls must match the registrations in onCreate; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(this.talkRefreshReceiver);
        unregisterReceiver(this.updateTalkListReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything; every other item goes to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * トークの作成
     */
    @OnClick(R.id.create_talk)
    public void createTalk() {
        // Reached through the generated binder's debouncing listener on the create-talk view.
        Intent intent = new Intent(mSelf, CreateTalkActivity.class);
        startActivity(intent);
    }

    /**
     * Builds an unhighlighted tab from the container's context; the same two-position rule applies
     * as in the inline provider.
     */
    @Override
    public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
        View tab = LayoutInflater.from(container.getContext())
                .inflate(R.layout.custom_tab_icon_and_notification_mark, container, false);
        ImageView icon = (ImageView) tab.findViewById(R.id.custom_tab_icon);
        TextView title = (TextView) tab.findViewById(R.id.tab_title);
        switch (position) {
            case 0:
                icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tab_talk, null));
                title.setText(getString(R.string.talk_title));
                break;
            case 1:
                icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tab_menber, null));
                title.setText(getString(R.string.member_list_title));
                break;
            default:
                throw new IllegalStateException("Invalid position: " + position);
        }
        return tab;
    }

    // ドロワーの端末設定のリスナー
    @Override
    public void settingDeviceAction(String action, int position, String idm, final String[] btData) {
        // The action strings come from the drawer library; "edit_user_image" and unknown actions
        // are ignored.
        switch (action) {
            case "regist_nfc":
                // Hands RegistNfc the current IDm list, logo, version and this listener, which it
                // uses when it calls onRegistNfc.
                RegistNfc.setRegistNfcParameter(mIdmList.toArray(new String[mIdmList.size()]), ResourcesCompat.getDrawable(getResources(), R.drawable.bizchat_logo, null), BizchatApplication.getBaseInfo(mSelf).getAppVersion(), this);

                Intent nfcIntent = new Intent(mSelf, RegistNfc.class);
                startActivity(nfcIntent);
                break;
            case "regist_bluetooth":
                // The registration screen receives the known addresses, taken from mBtAddrList.
                RegistBle.setRegistBleParameter(mBtAddrList.toArray(new String[mBtAddrList.size()]), this);

                Intent btIntent = new Intent(mSelf, RegistBle.class);
                startActivity(btIntent);
                break;
            case "unregist_bluetooth":
                // The server call blocks, so it runs on its own thread. btData[1] is the value
                // sent for removal, so btData must have at least two entries.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostUnregistBtDeviceLoader postUnregistBtDeviceLoader = new PostUnregistBtDeviceLoader(mSelf, btData[1], null);
                        PostResult postResult = postUnregistBtDeviceLoader.loadInBackground();
                        if (!postResult.isResultOK(mSelf)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.showToast(mSelf, getString(R.string.bt_delete_failure));
                                }
                            });

                        } else {
                            // The response carries the full current device set. Stored
                            // bt_addresses is always overwritten, while nfc_idm is replaced only
                            // when the response includes one, so a missing IDm keeps the stored
                            // value.
                            NfcBtDeviceResponse nfcBtDeviceResponse = new Gson().fromJson(postResult.getResult(), NfcBtDeviceResponse.class);
                            // 登録済みのBluetoothをSharedpreferenceに保存
                            SharedPreferences baseInfoPreferences = getSharedPreferences("baseInfo", MODE_PRIVATE);
                            baseInfoPreferences.edit().putString("bt_addresses", new Gson().toJson(nfcBtDeviceResponse.getBt_addresses())).apply();
                            if (nfcBtDeviceResponse.getNfc_idms() != null) {
                                baseInfoPreferences.edit().putString("nfc_idm", nfcBtDeviceResponse.getNfc_idms()).apply();
                            }
                            // Reloads BaseInfo from the preferences just written; apply updates
                            // the in-memory preferences at once, so the reload sees the new values
                            // even before they reach disk.
                            BaseInfo baseInfo = BizchatApplication.initBaseInfo(mSelf);
                            // The shared lists are rebuilt here on the worker thread and then
                            // pushed to the drawer on the UI thread below.
                            mIdmList.clear();
                            if (!TextUtils.isEmpty(baseInfo.getNfcIdm())) {
                                mIdmList.add(baseInfo.getNfcIdm());
                            }

                            mBtNameList.clear();
                            mBtAddrList.clear();
                            List<BtAddress> btAddresses = baseInfo.getBtAddresses();
                            if (btAddresses != null) {
                                for (BtAddress btAddress : btAddresses) {
                                    mBtNameList.add(btAddress.getName());
                                    mBtAddrList.add(btAddress.getBt_addr());
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NavigationDrawerActivity.updateSettingParameter(mIdmList.toArray(new String[mIdmList.size()]), mBtNameList.toArray(new String[mBtNameList.size()]), mBtAddrList.toArray(new String[mBtAddrList.size()]));

                                    Utils.showToast(mSelf, getString(R.string.bt_delete_success));
                                }
                            });
                        }
                    }
                }).start();
                break;
            case "edit_user_image":
                break;
            default:
                break;
        }
    }

    // ドロワーにあるのリスナー
    @Override
    public void navigationMenuItemClickListener(String title) {
        // Menu taps are matched by title through the index constants, in this order; if two items
        // had the same title, the first branch would win.
        if (title.equals(mMenuItemList.get(BIZ_ANPI_COLMUN).getTitle())) {
            // A false result from moveBizApps means the linked app could not be opened, so the
            // user sees a toast and the app's store page is opened.
            if (!NavigationDrawerActivity.moveBizApps(mSelf, BIZ_ANPI_URL)) {
                //インストールされていない場合、Google Playを開く。
                Utils.showToast(mSelf, getString(R.string.biz_anpi_not_install_drawerlib));
                NavigationDrawerActivity.showGooglePlay(this, BIZ_ANPI_URL);
            }
        } else if (title.equals(mMenuItemList.get(BIZ_LOG_COLMUN).getTitle())) {
            if (!NavigationDrawerActivity.moveBizApps(mSelf, BIZ_LOG_URL)) {
                //インストールされていない場合、Google Playを開く。
                Utils.showToast(mSelf, getString(R.string.biz_log_not_install_drawerlib));
                NavigationDrawerActivity.showGooglePlay(this, BIZ_LOG_URL);
            }
        } else if (title.equals(mMenuItemList.get(BIZ_REPORT_COLMUN).getTitle())) {
            if (!NavigationDrawerActivity.moveBizApps(mSelf, BIZ_REPORT_URL)) {
                //インストールされていない場合、Google Playを開く。
                Utils.showToast(mSelf, getString(R.string.biz_report_not_install_drawerlib));
                NavigationDrawerActivity.showGooglePlay(this, BIZ_REPORT_URL);
            }
        } else if (title.equals(mMenuItemList.get(RULE_COLMUN).getTitle())) {
            // Fetches the rule page over the network on a worker thread, using the saved proxy
            // when one is set.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        String proxyAddress = BizchatApplication.getBaseInfo(mSelf).getProxyAddress();

                        Proxy proxy = null;
                        if (!TextUtils.isEmpty(proxyAddress)) {
                            // Example: "proxyhost:3128" gives host "proxyhost" and port 3128.
                            // "proxyhost" keeps port 8080. "proxyhost:abc" or "proxyhost:" fails
                            // to parse and also keeps 8080. Only the first colon splits, so
                            // "a:b:1" gives host "a" and port 8080.
                            String host = proxyAddress;
                            int port = 8080;

                            // "ホスト:ポート" 形式の場合はポートを取り出す
                            int pos = proxyAddress.indexOf(":");
                            if (pos >= 0) {
                                host = proxyAddress.substring(0, pos);
                                try {
                                    port = Integer.parseInt(proxyAddress.substring(pos + 1));
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                        }

                        String url = getString(R.string.rule_url);
                        // A null proxy leaves OkHttp on its default proxy selection. Timeouts are
                        // 10 s to connect and write and 30 s to read.
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(10, TimeUnit.SECONDS)
                                .writeTimeout(10, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .proxy(proxy)
                                .build();
                        Request request = new Request.Builder().url(url).build();
                        Response response = client.newCall(request).execute();

                        // The downloaded body is passed as the "html" extra to HtmlActivity. An
                        // IOException is only printed, so a failed download opens nothing.
                        Intent intent = new Intent(mSelf, HtmlActivity.class);
                        intent.putExtra("html", response.body().string());
                        startActivity(intent);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } else if (title.equals(mMenuItemList.get(LICENSE_COLMUN).getTitle())) {
            Intent intent = new Intent(mSelf, LicenceActivity.class);
            mSelf.startActivity(intent);
        } else if (title.equals(mMenuItemList.get(INFORMATION_COLMUN).getTitle())) {
            Intent intent = new Intent(mSelf, AppInfoActivity.class);
            mSelf.startActivity(intent);
        } else if (title.equals(mMenuItemList.get(WATCH_COLMUN).getTitle())) {

            // When no bonded device was found at startup, this tap does nothing.
            if (mUseWatch) {
                Intent intent = new Intent(mSelf, WearSettingActivity.class);
                mSelf.startActivity(intent);
            }
        } else if (title.equals(mMenuItemList.get(NOTIFICATION_COLMN).getTitle())) {
            // Closes the open drawer through onBackPressed before the dialog is shown.
            onBackPressed();

            // The stored "notification" int is an index into this array: 0 is the first option and
            // 1 the second.
            final String[] item_list = {getString(R.string.use_mention), getString(R.string.not_use_mention)};
            final SharedPreferences spf = getSharedPreferences("baseInfo", MODE_PRIVATE);
            final SharedPreferences.Editor editor = spf.edit();
            // An unset preference defaults to 0, which preselects the first option.
            int setting = spf.getInt("notification", 0);

            AlertDialog.Builder dialog = new AlertDialog.Builder(mSelf)
                    .setTitle(getString(R.string.notification_title))
                    .setSingleChoiceItems(
                            item_list, setting,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The selection only goes into the editor. Nothing is saved
                                    // until the positive button calls apply, and cancelling drops
                                    // the editor's pending change.
                                    editor.putInt("notification", which);
                                }
                            })
                    .setPositiveButton(getString(R.string.dialog_confirm_btn), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            editor.apply();
                            // Reads the value back after apply, which has already updated memory.
                            // If the choice was left unchanged, the toast shows the existing
                            // setting.
                            Utils.showToast(mSelf,
                                    getString(R.string.is_setting, item_list[spf.getInt("notification", 0)]));
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_cancel_btn), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

            dialog.show();
        } else if (title.equals(mMenuItemList.get(PROXY_SETTING_COLMUN).getTitle())) {
            onBackPressed();
            final SharedPreferences spf = getSharedPreferences("baseInfo", MODE_PRIVATE);
            final SharedPreferences.Editor editor = spf.edit();
            final EditText editText = new EditText(mSelf);
            editText.setHint(R.string.address);
            // Single-line text with the URI keyboard variant, for a host or host:port entry.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            editText.setText(BizchatApplication.getBaseInfo(mSelf).getProxyAddress());

            AlertDialog.Builder builder = new AlertDialog.Builder(mSelf)
                    .setTitle(R.string.proxy_setting_title)
                    .setView(editText)
                    .setPositiveButton(getString(R.string.dialog_confirm_btn), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String address = editText.getText().toString().trim();
                            // Saves unless both the new input and the stored value are empty.
                            // Example: stored "proxyhost:8080" and an empty input saves "" and
                            // clears the proxy, while stored "" and input "" saves nothing and
                            // shows no toast.
                            if (!(TextUtils.isEmpty(address) && TextUtils.isEmpty(BizchatApplication.getBaseInfo(mSelf).getProxyAddress()))) {
                                editor.putString("proxy_address", address).apply();
                                Utils.showToast(mSelf, getString(R.string.is_setting, address));
                                // The reload lets the next rule-page fetch read the new proxy
                                // address from BaseInfo.
                                BizchatApplication.initBaseInfo(mSelf);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_cancel_btn), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }


    /**
     * BLE端末を登録するメソッド
     *
     * @param name Bluetooth端末の名前を渡す
     * @param addr Bluetooth端末のアドレスを渡す
     * @return 登録成功：true 失敗：false
     */
    @Override
    public boolean onRegistBle(final String name, final String addr) {
        // Two calls run in sequence: the first passes "1" as the last argument and the second
        // passes null. The value returned reflects only the first call. It is true when that call
        // succeeded, even if the second call later fails. On failure of the first call,
        // ResultUtils reports the error and false is returned. RegistBle calls this on its worker
        // thread, so the dialog is shown on the UI thread and the wait below leaves it free.
        final Activity registBle = RegistBle.getActivity();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UtilAuth.showProgressDialog(registBle, getString(R.string.registering));
            }
        });

        // A one-element array lets the inner Runnable record the result, because captured locals
        // must be effectively final.
        final boolean[] checkResult = {false};

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PostRegistBtDeviceLoader mLoader =
                        new PostRegistBtDeviceLoader(mSelf, name, addr, "", "1");
                PostResult result = mLoader.loadInBackground();

                if (!result.isResultOK(mSelf)) {
                    ResultUtils.resultShowErrorProcess(mSelf, RegistBle.getActivity(), result);
                } else {
                    checkResult[0] = true;
                }
            }
        });

        try {
            thread.start();
            // join blocks the caller until the first request ends. The second request, started
            // below, is not awaited and reports its outcome on its own.
            thread.join();

            if (checkResult[0]) {
                // On failure, the second request reports the error to the registration screen and
                // hides the progress dialog. On success, it closes the screen, shows a toast,
                // stores the returned device set and refreshes the drawer.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostRegistBtDeviceLoader mLoader =
                                new PostRegistBtDeviceLoader(mSelf, name, addr, "", null);
                        final PostResult result = mLoader.loadInBackground();

                        if (!result.isResultOK(mSelf)) {
                            // 登録に失敗した場合
                            // 「登録結果」の処理
                            ResultUtils.resultShowErrorProcess(mSelf,
                                    RegistBle.getActivity(), result);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // プログレスダイアログを非表示
                                    UtilAuth.cancelProgressDiarog();
                                }
                            });
                        } else {
                            // 登録に成功した場合
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // BLE登録画面の終了
                                    RegistBle.closeRegistBle();
                                    Utils.showToast(mSelf, getString(R.string.is_registed, name));
                                    NfcBtDeviceResponse nfcBtDeviceResponse = JSON.parseObject(result.getResult(), NfcBtDeviceResponse.class);
                                    // 登録済みのBluetoothをSharedpreferenceに保存(上書き)
                                    SharedPreferences baseInfoPreferences = getSharedPreferences("baseInfo", MODE_PRIVATE);
                                    // Replaces the stored device list with the server's complete
                                    // list rather than appending the new device.
                                    baseInfoPreferences.edit().putString("bt_addresses", new Gson().toJson(nfcBtDeviceResponse.getBt_addresses())).apply();
                                    if (nfcBtDeviceResponse.getNfc_idms() != null) {
                                        baseInfoPreferences.edit().putString("nfc_idm", nfcBtDeviceResponse.getNfc_idms()).apply();
                                    }

                                    BaseInfo baseInfo = BizchatApplication.initBaseInfo(mSelf);
                                    mIdmList.clear();
                                    if (!TextUtils.isEmpty(baseInfo.getNfcIdm())) {
                                        mIdmList.add(baseInfo.getNfcIdm());
                                    }

                                    mBtNameList.clear();
                                    mBtAddrList.clear();
                                    List<BtAddress> btAddresses = baseInfo.getBtAddresses();
                                    if (btAddresses != null) {
                                        for (BtAddress btAddress : btAddresses) {
                                            mBtNameList.add(btAddress.getName());
                                            mBtAddrList.add(btAddress.getBt_addr());
                                        }
                                    }
                                    NavigationDrawerActivity.updateSettingParameter(mIdmList.toArray(new String[mIdmList.size()]), mBtNameList.toArray(new String[mBtNameList.size()]), mBtAddrList.toArray(new String[mBtAddrList.size()]));
                                }
                            });

                        }
                    }
                }).start();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return checkResult[0];
    }

    /**
     * NFC端末を登録するメソッド
     *
     * @param idm FeliCa Card IDm
     * @return 登録成功：true 失敗：false
     *
     */
    @Override
    public boolean onRegistNfc(final String idm) {
        // Same two-step pattern as onRegistBle: the first call passes "1", the second passes null,
        // and only the first call decides the returned value. Called on RegistNfc's worker thread.
        final Activity registNfc = RegistNfc.getActivity();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UtilAuth.showProgressDialog(registNfc, getString(R.string.registering));
            }
        });

        // Same holder pattern as onRegistBle, written by the first request's thread and read after
        // join.
        final boolean[] checkResult = {false};

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PostRegistNfcDeviceLoader loader =
                        new PostRegistNfcDeviceLoader(mSelf, idm, "1");
                PostResult result = loader.loadInBackground();

                //エラー処理
                if (!result.isResultOK(mSelf)) {
                    ResultUtils.resultShowErrorProcess(mSelf, RegistNfc.getActivity(), result);
                } else {
                    // 登録成功した場合
                    checkResult[0] = true;
                }
            }
        });

        try {
            thread.start();
            thread.join();

            // 登録成功している場合
            if (checkResult[0]) {
                // Runs after the method has already returned true; its outcome does not affect the
                // returned value.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostRegistNfcDeviceLoader loader =
                                new PostRegistNfcDeviceLoader(mSelf, idm, null);
                        final PostResult result = loader.loadInBackground();

                        //エラー処理
                        if (!result.isResultOK(mSelf)) {
                            // The failure branch adds the IDm to the local list, passes the lists
                            // to RegistNfc again, starts the NFC screen anew, and then reports the
                            // error against RegistNfc's current activity.
                            mIdmList.add(idm);
                            RegistNfc.setRegistNfcParameter(mIdmList.toArray(new String[mIdmList.size()]), ResourcesCompat.getDrawable(getResources(), R.drawable.bizchat_logo, null), BizchatApplication.getBaseInfo(mSelf).getAppVersion(), MainActivity.this);
                            Intent nfcIntent = new Intent(mSelf, RegistNfc.class);
                            startActivity(nfcIntent);
                            ResultUtils.resultShowErrorProcess(mSelf, RegistNfc.getActivity(), result);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // プログレスダイアログを非表示
                                    UtilAuth.cancelProgressDiarog();
                                }
                            });
                        } else {
                            // 登録に成功した場合
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // NFC登録画面の終了
                                    RegistNfc.closeRegistNfc();

                                    // 登録したお知らせを表示
                                    Utils.showToast(mSelf, getString(R.string.is_registed, idm));

                                    // The server's response replaces stored bt_addresses and, when
                                    // present, nfc_idm. The local lists and the drawer are then
                                    // rebuilt exactly as in onRegistBle.
                                    NfcBtDeviceResponse nfcBtDeviceResponse = JSON.parseObject(result.getResult(), NfcBtDeviceResponse.class);
                                    // 登録済みのBluetoothをSharedpreferenceに保存(上書き)
                                    SharedPreferences baseInfoPreferences = getSharedPreferences("baseInfo", MODE_PRIVATE);
                                    baseInfoPreferences.edit().putString("bt_addresses", JSON.toJSONString(nfcBtDeviceResponse.getBt_addresses())).apply();

                                    if (nfcBtDeviceResponse.getNfc_idms() != null) {
                                        baseInfoPreferences.edit().putString("nfc_idm", nfcBtDeviceResponse.getNfc_idms()).apply();
                                    }

                                    BaseInfo baseInfo = BizchatApplication.initBaseInfo(mSelf);
                                    mIdmList.clear();
                                    if (!TextUtils.isEmpty(baseInfo.getNfcIdm())) {
                                        mIdmList.add(baseInfo.getNfcIdm());
                                    }

                                    mBtNameList.clear();
                                    mBtAddrList.clear();
                                    List<BtAddress> btAddresses = baseInfo.getBtAddresses();
                                    if (btAddresses != null) {
                                        for (BtAddress btAddress : btAddresses) {
                                            mBtNameList.add(btAddress.getName());
                                            mBtAddrList.add(btAddress.getBt_addr());
                                        }
                                    }
                                    NavigationDrawerActivity.updateSettingParameter(mIdmList.toArray(new String[mIdmList.size()]), mBtNameList.toArray(new String[mBtNameList.size()]), mBtAddrList.toArray(new String[mBtAddrList.size()]));
                                }
                            });
                        }
                    }
                }).start();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return checkResult[0];
    }


    /**
     * Marks a talk invisible in the local table and broadcasts "talk_list_refresh" so
     * TalkRefreshReceiver reloads the talk page. The id must exist locally, because the selected
     * row is used without a null check.
     */
    @Override
    public void hideTalk(String talkId) {
        // トークを非表示にする（実際に削除するわけではない
        TalkInfo talkInfo = dataBaseHelper.selectById(TalkInfo.class, talkId);
        talkInfo.setVisible(0);
        dataBaseHelper.updateById(TalkInfo.class, talkInfo, talkId);
        sendBroadcast(new Intent("talk_list_refresh"));
    }

    /**
     * Receives "update_talk_list" and reloads the talk page when its fragment exists.
     */
    public class UpdateTalkListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            TalkListFragment talkListFragment;
            talkListFragment = (TalkListFragment) adapter.getPage(0);
            if (talkListFragment != null) {
                talkListFragment.refresh();
            }
        }
    }

    /**
     * Receives "talk_list_refresh", which hideTalk sends, and performs the same reload as
     * UpdateTalkListReceiver.
     */
    public class TalkRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            TalkListFragment talkListFragment;
            talkListFragment = (TalkListFragment) adapter.getPage(0);
            if (talkListFragment != null) {
                talkListFragment.refresh();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSIONS_CALLBACK:
                // An empty result array counts as a denial here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 許可された場合、選択されていたトークを開く
                    TalkListFragment talkListFragment = (TalkListFragment) adapter.getPage(0);
                    TalkInfo clickdTalkInfo = null;
                    if (talkListFragment != null) {
                        clickdTalkInfo = talkListFragment.getClickedTalkInfo();
                    }
                    if (clickdTalkInfo != null) {
                        Intent intent = new Intent();
                        intent.putExtra("talkId", clickdTalkInfo.getId());
                        intent.putExtra("talk_name", clickdTalkInfo.getName());
                        intent.setClass(mSelf, CommentListActivity.class);
                        startActivity(intent);
                        // Passing zero for both animations opens the comment screen with no
                        // transition.
                        overridePendingTransition(0, 0);
                    } else {

                        MemberListFragment memberListFragment = (MemberListFragment) adapter.getPage(1);
                        if (memberListFragment != null) {
                            clickdTalkInfo = memberListFragment.getClickedTalkInfo();
                        }


                        if (clickdTalkInfo != null) {
                            Intent intent = new Intent();
                            intent.putExtra("talkId", clickdTalkInfo.getId());
                            intent.putExtra("talk_name", clickdTalkInfo.getName());
                            intent.setClass(mSelf, CommentListActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        }
                    }
                } else {
                    // A false rationale after a denial is handled by the mShowAppSetting toggle.
                    // Example: a denial with rationale sets it false, the next never-ask denial
                    // resets it to true without a dialog, and a further one opens the settings
                    // dialog.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mSelf, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Denied permission with ask never again
                        // Need to go to the settings
                        // 許可されなかった場合
                        if (mShowAppSetting) {
                            onNeverAskedPermissions();
                        } else {
                            mShowAppSetting = true;
                        }
                    } else {
                        // Permission denied
                        // 許可されなかったが次回設定で許可する可能性がある場合
                        mShowAppSetting = false;
                    }
                }
                break;
        }
    }

    /**
     * Shows an error dialog whose only button opens this app's system settings page.
     */
    private void onNeverAskedPermissions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mSelf);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.message_denied_parmission);

        // 許可されなかった場合は設定に遷移させる
        builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(createAppSettingsIntent(mSelf));

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns an intent for this app's details page in system settings, or null when no activity
     * resolves it. From API 9 on it uses the standard details action with a package URI; below
     * that it targets the settings class directly, and the extra key differs on API 8.
     */
    @Nullable
    private Intent createAppSettingsIntent(Context context) {
        String packageName = context.getPackageName();

        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName", packageName);
        }
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager.resolveActivity(intent, 0) == null) {
            intent = null;
        }

        return intent;
    }
}
