/*
 * Exercises the phone-to-watch path inside one test app. The watch's activities and the phone's
 * services exchange Wearable messages, which the stubbed MessageApi delivers by starting the app's
 * listener services in the other process. Each hop is therefore a started service, and the waits
 * call runServices() on every poll until the answer appears. watchTalkList() brings the watch to
 * its talk list and replyFromWatch() sends a canned reply from it, while lastOnServer() and
 * lastStored() read the result on the test server and in the phone's database. The last test edits
 * the canned replies, which are kept as a JSON array under "reply_message_list" in preferences.
 */
package jp.co.quarorex.sppmbizapps.bizchat;

import android.bluetooth.BluetoothAdapter;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.activity.MainActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.MessageListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.TalkListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.WearSettingActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.WearStartActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WearTest extends AppTestBase {

    /** Signs in, then the watch's start asks the phone for its talk list; returns the watch's talk list. */
    private TalkListActivity watchTalkList() throws Exception {
        firstLogin();
        runServices();
        Robolectric.buildActivity(WearStartActivity.class).setup();
        // Polls, running services each time, until the phone's answer has led to a pending
        // activity start, which must be the watch's talk list.
        waitFor(() -> { runServices(); return shadowOf(app).peekNextStartedActivity() != null; });
        return next(TalkListActivity.class);
    }

    /** The watch's page for the talk of that name. */
    private static View page(TalkListActivity watch, String name) {
        ViewPager pager = watch.findViewById(R.id.talk_list);
        // Only pages the pager has laid out are searched, so a talk whose page is not attached is
        // reported missing, together with the texts that were seen.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains(name)) return pager.getChildAt(i);
        }
        throw new AssertionError("no page " + name + " in " + texts(pager));
    }

    @Test
    public void phoneAnswersTalkListRequestAndWatchOpensIt() throws Exception {
        TalkListActivity watch = watchTalkList();
        ViewPager pager = watch.findViewById(R.id.talk_list);
        // Two talks reach the watch: group talk 4 and the one-to-one talk.
        assertEquals(2, pager.getAdapter().getCount());
        page(watch, "営業チーム");
        // The one-to-one talk shows its partner's picture (hanako's seeded colour) as the phone sent it.
        ImageView pic = page(watch, "佐藤 花子").findViewById(R.id.talk_pic);
        // getBitmap() returns the bitmap the drawable wraps, without rounding, so the pixel at
        // (24, 24) is the colour as it was sent.
        assertEquals(0xFFE53935, ((RoundedBitmapDrawable) pic.getDrawable()).getBitmap().getPixel(24, 24));
    }

    /** Swipes the talk's page up on the watch and taps the first canned reply; returns its text. */
    private String replyFromWatch(TalkListActivity watch, String talkName) {
        View page = page(watch, talkName);
        // A down at y 300 and an up at y 100, with no moves between them, form a 200 px upward
        // swipe on the page that opens the reply list.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        MessageListActivity replies = next(MessageListActivity.class);
        RecyclerView list = replies.findViewById(R.id.message_list);
        // Four canned replies, the same four defaults that the settings test starts from.
        assertEquals(4, list.getAdapter().getItemCount());
        // The first row's text is read before the tap, because the tap sends it.
        String text = texts(list.getChildAt(0)).get(0);
        list.getChildAt(0).performClick();
        return text;
    }

    private JsonObject lastOnServer() {
        List<JsonObject> comments = server.comments("4");
        // get(size - 1) needs at least one comment; with an empty list it throws
        // IndexOutOfBoundsException.
        return comments.get(comments.size() - 1);
    }

    /** The last comment the phone holds for talk 4 (the app stores none at sign-in). */
    private CommentInfo lastStored() {
        boolean encrypted = "on".equals(BizchatApplication.getBaseInfo(app).getFlgEncryption());
        List<CommentInfo> talk = Utils.openDataBaseHelper(app, encrypted).selectCommentListByTalkId("4");
        // A blank CommentInfo is returned when nothing is stored, so the waits keep polling
        // instead of failing on an empty list.
        return talk.isEmpty() ? new CommentInfo() : talk.get(talk.size() - 1);
    }

    @Test
    public void replyChosenOnWatchReachesServer() throws Exception {
        String text = replyFromWatch(watchTalkList(), "営業チーム");
        // The wait finds the reply by the exact "comment" pair in the server comment's JSON.
        waitFor(() -> { runServices(); return lastOnServer().toString().contains("\"comment\":\"" + text + "\""); });
        // The comment is posted as user 1, the phone's signed-in user, even though it was chosen
        // on the watch.
        assertEquals("1", lastOnServer().get("user_id").getAsString());
        // Locally the same text ends with SEND status once the server has taken it.
        waitFor(() -> text.equals(lastStored().getComment()) && lastStored().getStatus() == Constant.CommentStatus.SEND.code());
    }

    /** Offline, the reply stays in the talk as sending, with its text. */
    @Test
    public void replyKeptAsSendingWhenServerUnreachable() throws Exception {
        TalkListActivity watch = watchTalkList();
        // The server stops only after the talk list has reached the watch, so the only thing that
        // fails is sending the reply.
        server.stop();
        String text = replyFromWatch(watch, "営業チーム");
        // The reply is stored and keeps SENDING status, because its send never succeeds.
        waitFor(() -> { runServices(); return lastStored().getStatus() == Constant.CommentStatus.SENDING.code(); });
        assertEquals(text, lastStored().getComment());
    }

    /** With a Bluetooth device bonded, the drawer's watch item opens the canned-reply settings. */
    private WearSettingActivity wearSetting() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // The device is bonded before firstLogin(), ahead of the main screen whose drawer is
        // searched next.
        shadowOf(bt).setBondedDevices(Collections.singleton(bt.getRemoteDevice("AA:BB:CC:DD:EE:FF")));
        MainActivity main = firstLogin();
        ListView menu = main.findViewById(R.id.menuList_drawerlib);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // The item is found by its label text, not by its position, and every row with that
            // label is clicked.
            if (texts(menu.getChildAt(i)).contains(main.getString(R.string.watch_setting_title))) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        return next(WearSettingActivity.class);
    }

    private List<String> replies() {
        // The replies are stored as one JSON string array in preferences, and fastjson parses it
        // back into a list.
        return JSON.parseArray(prefs().getString("reply_message_list", null), String.class);
    }

    @Test
    public void cannedRepliesAreAddedEditedAndDeleted() {
        WearSettingActivity setting = wearSetting();
        ListView list = setting.findViewById(R.id.reply_message_list);
        TextView button = setting.findViewById(R.id.add_reply_message);
        EditText message = ((View) button.getParent()).findViewById(R.id.message);
        // Before any edit, the stored replies equal the R.array.reply_choices defaults.
        List<String> expected = new ArrayList<>(Arrays.asList(setting.getResources().getStringArray(R.array.reply_choices)));
        assertEquals(expected, replies());

        message.setText("会議中です");
        button.performClick();
        idle();
        expected.add("会議中です");
        assertEquals(expected, replies());
        // Four defaults plus the new reply give 5 rows.
        assertEquals(5, list.getChildCount());

        // Tapping a row puts it into the editor; saving replaces it.
        list.getChildAt(1).performClick();
        // The row's text moves into the shared editor, and the button switches to save.
        assertEquals(expected.get(1), message.getText().toString());
        assertEquals("保存", button.getText().toString());
        message.setText("ありがとう");
        button.performClick();
        idle();
        // Saving replaces index 1 in place, so the list keeps its length.
        expected.set(1, "ありがとう");
        assertEquals(expected, replies());
        assertEquals("ありがとう", texts(list.getChildAt(1)).get(1));

        // Swiping a row left uncovers its delete button; a row under edit below it stays the one saved.
        list.getChildAt(1).performClick();
        View row = list.getChildAt(0);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 10, 0));
        // In all, the gesture runs 250 px left of the press; on release the row opens if that is
        // past half the width of its bottom view.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 0, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 0, 10, 0));
        assertEquals(SwipeLayout.Status.Open, ((SwipeLayout) row).getOpenStatus());
        row.findViewById(R.id.delete_reply_message).performClick();
        idle();
        // Deleting index 0 moves the edited reply from index 1 to index 0.
        expected.remove(0);
        assertEquals(expected, replies());
        // 5 rows minus the deleted one.
        assertEquals(4, list.getChildCount());
        message.setText("了解");
        button.performClick();
        idle();
        // The save lands on index 0, the edited reply's new place, and not on its old index 1.
        expected.set(0, "了解");
        assertEquals(expected, replies());
    }
}
