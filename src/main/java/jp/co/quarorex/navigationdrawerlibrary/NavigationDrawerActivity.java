/*
 * Sets up a navigation drawer for whichever activity calls it, keeping the user image, name, kana,
 * app color, menu items, listener and registered device lists in static fields that every static
 * method reads. Callers feed data in through setDrawerParameter and setSettingParameter, then call
 * setNavigationDrawer to attach the toggle to a Toolbar and DrawerLayout, and setDrawerMenu to
 * fill the NavigationView header and menu list. Tapping the header copies that same state into
 * DrawerSettingActivity and starts it, and tapping a menu row reports the row's title to the
 * listener. The update methods rewrite the state and push it to the settings screen again, and
 * further helpers launch another app or open its store page.
 */
package jp.co.quarorex.navigationdrawerlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/*******************************************************
 *  NavigationDrawerを実装するためのActivity
 *******************************************************/
public class NavigationDrawerActivity extends AppCompatActivity {

    /**
     * Holds this instance so that onCreate and onDestroy can compare it with the static reference.
     */
    private NavigationDrawerActivity mSelf = this;
    /**
     * Context for the static methods; onDestroy clears it only when the finishing instance is the
     * one stored here, so a newer instance's reference is kept.
     */
    private static NavigationDrawerActivity mStaticSelf;

    //----------------------------------------------------
    // メンバ変数
    //----------------------------------------------------
    private static int mAppColor = 0;
    /**
     * These values are shared by all instances and persist until a setter overwrites them; the
     * setters turn null arrays and lists into empty ones and null or empty strings into "".
     */
    private static Bitmap mUserImage;
    private static String mUserName;
    private static String mUserKana;
    private static List<DrawerMenuItem> mMenu;
    private static NavigationDrawerListener mListener;
    private static String[] mRegistedIdm;
    private static String[] mRegistedBtName;
    private static String[] mRegistedBtAddr;
    private static Toolbar mToolbar;
    private static DrawerLayout mDrawerLayout;

    //----------------------------------------------------
    // 定数
    //----------------------------------------------------
    public static final int BT_NAME = 0;
    public static final int BT_ADDR = 1;

    // settingDeviceAction用定数
    public static final String REGIST_NFC = "regist_nfc";
    public static final String REGIST_BLUETOOTH = "regist_bluetooth";
    public static final String UNREGIST_BLUETOOTH = "unregist_bluetooth";
    public static final String EDIT_USER_IMAGE = "edit_user_image";

    //----------------------------------------------------
    // コールバック
    //----------------------------------------------------
    public interface NavigationDrawerListener {
        /**
         * Receives the title of the tapped DrawerMenuItem rather than its position.
         */
        void navigationMenuItemClickListener(String menuTitle);

        /**
         * This listener is also handed to DrawerSettingActivity through its setSettingParameter,
         * together with the registered device lists.
         */
        void settingDeviceAction(String action, int which, String element, String[] registList);
    }

    //----------------------------------------------------
    // オーバーライドメソッド
    //----------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This keeps the most recently created instance in a static field. setUserImage,
        // editUserImage, setDrawerMenu and its adapter all use it as their Context, so an instance
        // must have run onCreate before any of them is called. onDestroy clears it once the
        // instance has finished.
        NavigationDrawerActivity.mStaticSelf = new WeakReference<>(mSelf).get();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 終了した画面とそのビューを静的フィールドに残さない(再生成時は新しい画面が上書きする)
        if (isFinishing() && mStaticSelf == mSelf) {
            mStaticSelf = null;
            mToolbar = null;
            mDrawerLayout = null;
            mListener = null;
        }
    }

    /*******************************************************
     *  NavigationDrawer設定メソッド
     *  Toolbarにドロワーのトグルを設定し、ナビゲーションアイコンをアプリ色で着色する
     *******************************************************/
    public static void setNavigationDrawer(Activity self, Toolbar toolbar, DrawerLayout drawerLayout) {
        // Activity又はToolbarがnullの場合、メニューを表示しない
        if (self == null || toolbar == null) return;

        // Stored statically so the header click in setDrawerMenu and updateSettingParameter can
        // read them later; updateSettingParameter reads mToolbar with no null check, so this must
        // run first.
        NavigationDrawerActivity.mToolbar = toolbar;
        mDrawerLayout = drawerLayout;

        // The two zeros are the open and close content description resource ids; the toggle is
        // only attached when a DrawerLayout is given.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(self, drawerLayout, mToolbar, 0, 0);
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(drawerToggle);
            // syncState puts the drawer indicator icon on the toolbar, so the tint below has to
            // come after it to have an icon to color.
            drawerToggle.syncState();

            // A color of 0 is the field's default and leaves the icon untinted, so
            // setDrawerParameter must run before this call for tinting to happen; SRC_IN keeps the
            // icon's shape and replaces its color.
            if (mToolbar.getNavigationIcon() != null && mAppColor != 0) {
                Drawable icon = mToolbar.getNavigationIcon();
                icon.setColorFilter(mAppColor, PorterDuff.Mode.SRC_IN);
                mToolbar.setNavigationIcon(icon);
            }

            // Only for the library's own toolbar layout: right padding is twice the navigation
            // icon's width, e.g. a 48 px icon gives 96 px.
            if (mToolbar.getId() == R.id.tool_bar_drawerlib) {
                mToolbar.setPadding(0, 0, 2 * mToolbar.getNavigationIcon().getIntrinsicWidth(), 0);
            }
        }
    }

    /*******************************************************
     *  NavigationDrawer表示メソッド
     *******************************************************/
    public static void setDrawerMenu(NavigationView navigation) {
        // NavigationViewがnullの場合、表示しない
        if (navigation == null) return;

        // Keeps the header's child views from taking focus.
        navigation.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // ヘッダー部分の取得
        View header = navigation.getHeaderView(0);

        // ヘッダーView全体とユーザーイメージを除く部分を選択色で塗りつぶし
        header.setBackgroundColor(mAppColor);
        // Both the header and its inner layout get the app color; a color of 0 is fully
        // transparent.
        header.findViewById(R.id.header_layout_drawerlib).setBackgroundColor(mAppColor);

        // ユーザーイメージを設定
        ImageView userImage = (ImageView) header.findViewById(R.id.user_image_drawerlib);
        // mUserImage is still null if setDrawerParameter has not run, which shows no image.
        userImage.setImageBitmap(mUserImage);

        // ユーザー名を設定
        TextView userName = (TextView) header.findViewById(R.id.user_name_drawerlib);
        userName.setText(mUserName);

        // ユーザーかなを設定
        TextView userKana = (TextView) header.findViewById(R.id.user_kana_drawerlib);
        userKana.setText(mUserKana);

        // HeaderクリックでSettingへ遷移
        if (mToolbar != null) {
            // The two branches differ only in the logo: the library's toolbar has a logo ImageView
            // whose drawable is passed on, while any other toolbar passes null.
            if (mToolbar.getId() == R.id.tool_bar_drawerlib) {
                header.findViewById(R.id.header_layout_drawerlib).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The static values are read when the header is tapped, not when this
                        // listener is created, so later parameter changes are still picked up.
                        DrawerSettingActivity.setSettingParameter(mListener,
                                ((ImageView) mToolbar.findViewById(R.id.imageLogo_drawerlib)).getDrawable(),
                                mToolbar.getSolidColor(),
                                mUserImage,
                                mRegistedIdm,
                                mRegistedBtName,
                                mRegistedBtAddr);

                        // Closes the drawer before starting the settings screen so that it is not
                        // still open on return.
                        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            mDrawerLayout.closeDrawers();
                        }
                        // Starts the screen from the latest created instance, not from the
                        // activity passed to setNavigationDrawer.
                        mStaticSelf.startActivity(new Intent(mStaticSelf, DrawerSettingActivity.class));
                    }
                });
            } else {
                header.findViewById(R.id.header_layout_drawerlib).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DrawerSettingActivity.setSettingParameter(mListener,
                                null,
                                mToolbar.getSolidColor(),
                                mUserImage,
                                mRegistedIdm,
                                mRegistedBtName,
                                mRegistedBtAddr);

                        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            mDrawerLayout.closeDrawers();
                        }
                        mStaticSelf.startActivity(new Intent(mStaticSelf, DrawerSettingActivity.class));
                    }
                });
            }
        }

        // メニュー項目のタイトル・文字色・アイコンを表示するアダプタ
        @SuppressWarnings("ConstantConditions") ListView menuList = (ListView) header.findViewById(R.id.menuList_drawerlib);
        // The adapter takes its row count from the list passed here while getView reads the static
        // mMenu, so setDrawerMenu should be called again after the menu is replaced.
        ArrayAdapter menu = new ArrayAdapter(mStaticSelf, R.layout.menu_list_item_drawerlib, R.id.title_drawerlib, mMenu) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Recycled rows are reused, and every field is set again below so that a reused
                // row never shows the previous item's values.
                if (convertView == null) {
                    convertView = LayoutInflater.from(mStaticSelf).inflate(R.layout.menu_list_item_drawerlib, parent, false);
                }

                ((TextView) convertView.findViewById(R.id.title_drawerlib)).setText(mMenu.get(position).getTitle());
                ((TextView) convertView.findViewById(R.id.title_drawerlib)).setTextColor(mMenu.get(position).getTextColor());
                // Clears any padding that the row layout gives the title.
                convertView.findViewById(R.id.title_drawerlib).setPadding(0, 0, 0, 0);
                ((ImageView) convertView.findViewById(R.id.icon_drawerlib)).setImageDrawable(mMenu.get(position).getIcon());

                return convertView;
            }
        };

        menuList.setAdapter(menu);
        // Has to follow setAdapter because setMenuItem measures the rows through the list's
        // adapter; fixing the height makes the list show every row inside the header.
        mStaticSelf.setMenuItem(menuList);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Needs a listener set through setDrawerParameter; rows with the same title report
                // the same string.
                NavigationDrawerActivity.mListener.navigationMenuItemClickListener(mMenu.get(position).getTitle());
            }
        });
    }

    // 全項目が表示されるようにListViewの高さを設定する
    private void setMenuItem(ListView menuList) {
        ListAdapter listAdapter = menuList.getAdapter();
        int totalHeight = 0;
        // Rows are measured no wider than the list's current width, which is 0 before the list has
        // been laid out.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(menuList.getWidth(), View.MeasureSpec.AT_MOST);

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing null as convertView inflates a fresh row for every item, used only to
            // measure it.
            View listItem = listAdapter.getView(i, null, menuList);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = menuList.getLayoutParams();
        // The height is the sum of the rows plus one divider between each pair. For example, 5
        // rows of 48 px with a 1 px divider give 240 + 4 = 244 px, and no row gives 0.
        params.height = totalHeight + (menuList.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        menuList.setLayoutParams(params);
        menuList.requestLayout();
    }

    /**
     * Only stores values, and setUserImage needs an instance that has run onCreate; the drawer
     * shows them on the next setNavigationDrawer and setDrawerMenu calls.
     */
    public static void setDrawerParameter(Bitmap userImage, String userName, String userKana, int appColor, List<DrawerMenuItem> menu, NavigationDrawerListener listener) {
        setUserImage(userImage);
        setUserName(userName);
        setUserKana(userKana);
        setAppColor(appColor);
        setMenu(menu);
        setListener(listener);
    }

    /**
     * Null arrays are stored as empty arrays and non-null arrays by reference;
     * DrawerSettingActivity gets them on the next header tap or updateSettingParameter.
     */
    public static void setSettingParameter(String[] registedIdm, String[] registedBtName, String[] registedBtAddr) {
        NavigationDrawerActivity.setRegistedIdm(registedIdm);
        NavigationDrawerActivity.setRegistedBtName(registedBtName);
        NavigationDrawerActivity.setRegistedBtAddr(registedBtAddr);
    }

    /**
     * Processes the new image, rebuilds the whole header and menu, then hands the processed image
     * to the settings screen.
     */
    public static void updateUserImage(NavigationView navigationView, Bitmap userImage) {
        setUserImage(userImage);
        setDrawerMenu(navigationView);

        DrawerSettingActivity.updateUserImage(mUserImage);
    }

    /**
     * Rebuilds the same parameters the header click sends, then has the settings screen refresh
     * its list.
     */
    public static void updateSettingParameter(String[] registedIdm, String[] registedBtName, String[] registedBtAddr) {
        setSettingParameter(registedIdm, registedBtName, registedBtAddr);

        if (mToolbar.getId() == R.id.tool_bar_drawerlib) {
            DrawerSettingActivity.setSettingParameter(mListener,
                    ((ImageView) mToolbar.findViewById(R.id.imageLogo_drawerlib)).getDrawable(),
                    mToolbar.getSolidColor(),
                    mUserImage,
                    mRegistedIdm,
                    mRegistedBtName,
                    mRegistedBtAddr);
        } else {
            DrawerSettingActivity.setSettingParameter(mListener,
                    null,
                    mToolbar.getSolidColor(),
                    mUserImage,
                    mRegistedIdm,
                    mRegistedBtName,
                    mRegistedBtAddr);
        }
        DrawerSettingActivity.updateList();
    }

    /**
     * Forwards directly to DrawerSettingActivity; the same holds for the Bluetooth list below.
     */
    public static void setSettingNfcListVisibility(boolean isVisible) {
        DrawerSettingActivity.setNfcListVisibility(isVisible);
    }

    public static void setSettingBtListVisibility(boolean isVisible) {
        DrawerSettingActivity.setBtListVisibility(isVisible);
    }

    private static void setUserImage(Bitmap userImage) {
        if (userImage == null) {
            // The default image is decoded from resources and is not passed through editUserImage,
            // so it is neither scaled nor clipped.
            mUserImage = BitmapFactory.decodeResource(mStaticSelf.getResources(), R.drawable.defalut_one_image_drawerlib);
        } else {
            mUserImage = editUserImage(userImage);
        }
    }

    private static void setUserName(String userName) {
        // TextUtils.isEmpty treats null and "" the same, so both are stored as "".
        if (TextUtils.isEmpty(userName)) {
            mUserName = "";
        } else {
            mUserName = userName;
        }
    }

    private static void setUserKana(String userKana) {
        if (TextUtils.isEmpty(userKana)) {
            mUserKana = "";
        } else {
            mUserKana = userKana;
        }
    }

    private static void setAppColor(int headerBackground) {
        mAppColor = headerBackground;
    }

    private static void setMenu(List<DrawerMenuItem> menu) {
        if (menu == null) {
            // A fresh empty list gives the adapter and getView a non-null list, producing a menu
            // with no rows.
            mMenu = new ArrayList<>();
        } else {
            mMenu = menu;
        }
    }

    private static void setListener(NavigationDrawerListener listener) {
        mListener = listener;
    }

    private static void setRegistedIdm(String[] registedIdm) {
        if (registedIdm == null) {
            // A zero-length array stands for no registered entries; the same applies to the two
            // Bluetooth arrays.
            mRegistedIdm = new String[0];
        } else {
            mRegistedIdm = registedIdm;
        }
    }

    private static void setRegistedBtName(String[] registedBtName) {
        if (registedBtName == null) {
            mRegistedBtName = new String[0];
        } else {
            mRegistedBtName = registedBtName;
        }
    }

    private static void setRegistedBtAddr(String[] registedBtAddr) {
        if (registedBtAddr == null) {
            mRegistedBtAddr = new String[0];
        } else {
            mRegistedBtAddr = registedBtAddr;
        }
    }

    /*******************************************************
     *  別アプリ呼び出しメソッド群
     *******************************************************/
    public static boolean moveBizApps(Context context, String packageName) {
        // getLaunchIntentForPackage returns null when the package has no launchable activity, so
        // false means nothing was started.
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);

        boolean bInstalled = false;
        if (intent != null) {
            bInstalled = true;
            context.startActivity(intent);
        }
        return bInstalled;
    }

    public static void showGooglePlay(Context context, String packageName) {
        try {
            // The market: scheme needs an app that handles it; when none exists startActivity
            // throws ActivityNotFoundException and an error dialog is shown.
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            showErrorDialog(context, context.getString(R.string.error_open_google_play_drawerlib));
        }
    }

    /**
     * The context must be able to show a dialog, such as an Activity.
     */
    private static void showErrorDialog(Context context, String errMsg) {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
        alertDlg.setTitle("エラー");
        alertDlg.setMessage(errMsg);
        alertDlg.create().show();
    }

    /*******************************************************
     *  その他ユーティリティメソッド
     *******************************************************/
    /*******************************************************
     *  ユーザーアイコンを編集するメソッド
     *******************************************************/
    private static Bitmap editUserImage(Bitmap bitmap) {
        // The icon side is 72 dp converted to pixels and truncated, e.g. 216 px at 480 dpi.
        int sigleLen = (int) convertDpToPixel(72, mStaticSelf);

        // Scales to a square without keeping the aspect ratio; false turns bilinear filtering off.
        Bitmap basicBitmap = Bitmap.createScaledBitmap(bitmap, sigleLen, sigleLen, false);

        int width = basicBitmap.getWidth();
        int height = basicBitmap.getHeight();

        // ARGB_8888 has an alpha channel, so pixels outside the clip stay transparent.
        Bitmap outputImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Path path = new Path();
        path.addCircle(width / 2, height / 2, Math.min(width, height / 2), Path.Direction.CCW);

        Canvas canvas = new Canvas(outputImage);
        // The clip is set before drawing, so only pixels inside the circle are copied from the
        // scaled bitmap.
        canvas.clipPath(path);
        canvas.drawBitmap(basicBitmap, 0, 0, null);

        return outputImage;
    }

    public static float convertDpToPixel(float dp, Activity activity) {
        Resources resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // DENSITY_DEFAULT is 160, so at 320 dpi 72 dp becomes 72 × 2 = 144 px.
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }
}
