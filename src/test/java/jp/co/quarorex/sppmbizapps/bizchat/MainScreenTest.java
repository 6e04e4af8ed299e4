/*
 * Drives the main screen under Robolectric after a login and checks its talk list, member list,
 * drawer menu and storage-permission flow against the test server's data. signIn keeps the
 * ActivityController, so a test can call pause().resume() to make the activity sync again.
 * server.call with user "2" or "3" changes data as another member would, and the app learns of it
 * only through a sync or broadcast. Helpers lay lists out at a fixed size before reading them,
 * because a ListView has no child rows until it is laid out. waitFor covers what background syncs
 * settle later.
 */
package jp.co.quarorex.sppmbizapps.bizchat;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.quarorex.navigationdrawerlibrary.DrawerMenuItem;
import jp.co.quarorex.navigationdrawerlibrary.HtmlActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.MainActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    /**
     * Controller for the started MainActivity. get() returns the live activity, and
     * pause().resume() replays the lifecycle step that starts a sync.
     */
    private ActivityController<MainActivity> main;

    /** First login as taro, keeping the main screen's controller to pause and resume it. */
    @Before
    public void signIn() {
        logIn();
        main = started(MainActivity.class);
    }

    private ListView list(int id) {
        // The cast is unchecked, so an id that names some other view type throws
        // ClassCastException.
        return (ListView) main.get().findViewById(id);
    }

    /** Texts of the rows the list shows. */
    private List<String> rows(int listId) {
        ListView list = list(listId);
        // Measures and lays the list out at 480x2000 so the adapter's rows exist as children. Only
        // rows that fit in that height are returned, not every adapter item.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        // Each row becomes its texts joined with "|". For example, hanako's one-to-one row gives
        // "4/02|佐藤 花子|ありがとうございます。".
        for (int i = 0; i < list.getChildCount(); i++) rows.add(String.join("|", texts(list.getChildAt(i))));
        return rows;
    }

    /** Opens the drawer (at once: the host runs no slide animation) and taps a menu item. */
    private void menu(int title) {
        ((DrawerLayout) main.get().findViewById(R.id.drawerLayout_drawerlib)).openDrawer(Gravity.LEFT, false);
        ListView list = (ListView) main.get().findViewById(R.id.menuList_drawerlib);
        // Items are matched by title against the string resource. Every matching item is clicked,
        // and its position is passed as both position and id.
        for (int i = 0; i < list.getCount(); i++) {
            if (main.get().getString(title).equals(((DrawerMenuItem) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(null, i, i);
            }
        }
        // Runs the work posted by the click, so the dialog or activity it opens exists before the
        // test looks for it.
        idle();
    }

    private static AlertDialog dialog() {
        // Returns the most recent dialog in the process. The cast fails if that dialog is not a
        // support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The picture in the given slot (user1..user4) of a talk list row. */
    private Drawable picture(int row, int slot) {
        // Called for its layout side effect only, so getChildAt(row) is filled. The row index is a
        // visible position.
        rows(R.id.talk_list);
        return ((ImageView) list(R.id.talk_list).getChildAt(row).findViewById(slot)).getDrawable();
    }

    @Test
    public void talkListFollowsServer() {
        // Row 0 is hanako's one-to-one talk and row 1 is the group talk 4, whose last text is "1".
        assertEquals(Arrays.asList("4/02|佐藤 花子|ありがとうございます。", "4/02|営業チーム(3)|1"), rows(R.id.talk_list));
        assertTrue(picture(1, R.id.user1) instanceof RoundedBitmapDrawable);
        quiet(); // the start's syncs are done: the new talk comes with the resume's sync alone
        // A new talk with members 1 and 3 is created as user 2. The comments in talks 4 and 5 that
        // follow are newer, which sorts the new talk third.
        server.call("2", "/api_talk/create_talk", "name", "企画", "user_id_list", "1,3");
        // Newer comments in the other talks put the new one last in the list that the sync walks.
        server.call("2", "/api_talk/send_comment", "talk_id", "4", "comment", "次回");
        server.call("2", "/api_talk/send_comment", "talk_id", "5", "comment", "了解");
        main.pause().resume();
        // The UI thread takes the sync's refresh as soon as it is posted, as a device's does.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) idle();
        waitFor(() -> rows(R.id.talk_list).size() == 3 && rows(R.id.talk_list).get(2).contains("企画(3)"));
        // After talk 4 is removed on the server, the next resume must drop it. That leaves hanako
        // first and 企画 at row 1, whose user2 slot must still get a loaded picture.
        server.removeTalk("4");
        main.pause().resume();
        waitFor(() -> rows(R.id.talk_list).size() == 2);
        assertEquals("佐藤 花子", texts(list(R.id.talk_list).getChildAt(0)).get(1));
        waitFor(() -> picture(1, R.id.user2) instanceof RoundedBitmapDrawable);
    }

    /** A one-to-one row shows the partner's picture (hanako's colour), a group row the talk's own (native graphics decode them). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsShowTheirOwnPictures() {
        // Samples one pixel of each row's decoded picture. Row 0 must carry the partner's colour
        // and row 1 the group's own colour.
        assertEquals(0xFFE53935, ((RoundedBitmapDrawable) picture(0, R.id.user1)).getBitmap().getPixel(24, 24));
        assertEquals(0xFFFB8C00, ((RoundedBitmapDrawable) picture(1, R.id.user1)).getBitmap().getPixel(24, 24));
    }

    /** A settings change on the server reaches the app with its next request, without a push. */
    @Test
    public void settingsChangeArrivesWithNextRequest() {
        // session_time changes only on the server. The request made on resume is what must bring
        // 45 into the shared preferences.
        server.setSetting("session_time", "45");
        main.pause().resume();
        waitFor(() -> prefs().getInt("session_time", 0) == 45);
    }

    @Test
    public void hiddenTalkLeavesListUntilItChanges() {
        // A long press on the group row opens a confirm dialog, and its positive button hides the
        // talk.
        list(R.id.talk_list).getChildAt(1).performLongClick();
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(R.id.talk_list).size() == 1);
        // Hiding keeps talk 4 in the local database with visible set to 0, rather than deleting
        // it.
        assertEquals(0, Utils.openDataBaseHelper(app, false).selectById(TalkInfo.class, "4").getVisible());
        server.call("2", "/api_talk/send_comment", "talk_id", "4", "comment", "再開");
        // The broadcast makes the list reload. The new comment must bring the hidden talk back,
        // first in the list, with 再開 as its last text.
        app.sendBroadcast(new Intent("update_talk_list"));
        waitFor(() -> rows(R.id.talk_list).size() == 2 && rows(R.id.talk_list).get(0).matches(".*\\|営業チーム\\(3\\)\\|.*\\|再開"));
    }

    @Test
    public void memberListShowsSections() {
        SmartTabLayout tabs = (SmartTabLayout) main.get().findViewById(R.id.view_pager_tab);
        // Tab 1 switches the pager to the member page, and the header title must change with it.
        tabs.getTabAt(1).performClick();
        idle();
        assertEquals("メンバー", ((TextView) main.get().findViewById(R.id.title)).getText().toString());
        // Each section is a header row with its count, followed by that section's entries.
        assertEquals(Arrays.asList("グループ (1)", "営業チーム(3)", "ユーザー (1)", "佐藤 花子"), rows(R.id.member_list));
        ListView members = list(R.id.member_list);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Binds position 0, a header, into the view that showed a talk row. A recycled view must
        // then open nothing when clicked.
        members.getAdapter().getView(0, members.getChildAt(1), members).performClick(); // a talk row reused for a header
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void rowOpensTalkAfterAskingForStorage() {
        // With storage denied, tapping row 0 must request the permission instead of opening the
        // talk.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list(R.id.talk_list).getChildAt(0).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(MainActivity.WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSIONS_CALLBACK, asked.requestCode);
        // Robolectric records a permission request as a started activity with the
        // request-permissions action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is fed back by hand with the recorded request code. The talk for row 0, talk
        // 5, opens only after that.
        main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        CommentListActivity talk = next(CommentListActivity.class);
        assertEquals("5", talk.getIntent().getStringExtra("talkId"));
    }

    @Test
    public void notificationModeIsChosenFromDrawer() {
        menu(R.string.notification_title);
        assertFalse(main.get().isFinishing());
        // Picks list item 1 in the mode dialog and confirms. Index 1 is what must be saved under
        // "notification" and named in the toast.
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, prefs().getInt("notification", 0));
        assertEquals("すべてのメッセージで振動 に設定しました", ShadowToast.getTextOfLatestToast());
    }

    /** R.string.rule_url names the app's default server; the drawer's proxy setting leads the fetch here. */
    @Test
    public void rulePageIsShownInHtmlActivity() {
        // Points the drawer's proxy setting at the test server's port. The rule page fetch then
        // goes through it, and proxied() lists exactly the URLs it received.
        menu(R.string.proxy_setting_title);
        ViewGroup custom = (ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("localhost:" + server.getPort());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        menu(R.string.rule_title);
        HtmlActivity page = next(HtmlActivity.class);
        assertEquals(Arrays.asList(main.get().getString(R.string.rule_url)), server.proxied());
        // The first child of the HtmlActivity's content view is taken as its WebView, and the page
        // must arrive through loadDataWithBaseURL.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>利用規約</h1>"));
    }
}
