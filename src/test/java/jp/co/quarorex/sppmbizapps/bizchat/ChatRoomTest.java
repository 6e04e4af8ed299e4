/*
 * Robolectric tests that drive the chat room the way a user does, from the main screen's talk list
 * through typing, sending, menus and dialogs. Each test logs in with firstLogin, and openTalk taps
 * a talk row. follow() then plays the system's part: it resolves started intents, runs the URL
 * scheme receiver and hands new intents to an open room. Results are read back in three ways: the
 * window's texts in screen order, the fake server's comment list through sent(), and the local
 * database through db(). The chat controller and the started sync services are shared fields, and
 * stopSync destroys every sync after each test.
 */
package jp.co.quarorex.sppmbizapps.bizchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;


import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.MainActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.receiver.SchemeReceiver;
import jp.co.quarorex.sppmbizapps.bizchat.service.SyncCommentService;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat room (CommentListActivity) opened from the main screen's talk list, as the user opens
 * it. A tall screen lays out every row of the seeded talk.
 */
@Config(qualifiers = "h1600dp")
public class ChatRoomTest extends AppTestBase {

    /**
     * Name of the seeded talk whose id is "4". The URL scheme test proves the pairing: talk_id=4
     * opens a room titled with this name.
     */
    private static final String TALK = "営業チーム";

    /**
     * Main screen returned by firstLogin; openTalk reads its talk list.
     */
    private MainActivity main;
    /**
     * Latest chat room controller. follow hands new intents to it while its activity is not
     * finishing, and otherwise replaces it with a freshly built room.
     */
    private ActivityController<CommentListActivity> chat;
    /**
     * Every SyncCommentService built by startSync, kept so that stopSync can destroy each one
     * after the test.
     */
    private final List<ServiceController<SyncCommentService>> syncs = new ArrayList<>();

    @After
    public void stopSync() {
        for (ServiceController<SyncCommentService> sync : syncs) sync.destroy();
    }

    /** The first row of the list whose texts contain the text, or null. */
    private static View row(ViewGroup list, String text) {
        // Only children the list has attached are searched, so a row scrolled out of view is not
        // found. The match is a substring of the texts list's toString, so part of one text is
        // enough.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the talk in the main screen's talk list; the chat room opens on it. */
    private CommentListActivity openTalk(String name) {
        ListView talks = (ListView) main.findViewById(R.id.talk_list);
        // The talk list fills after login, so the row is awaited before it is clicked.
        waitFor(() -> row(talks, name) != null);
        row(talks, name).performClick();
        // The click only starts an intent; follow runs the resulting activities.
        return follow();
    }

    /**
     * Runs the activities the app starts as the system would (implicit intents resolved through
     * the manifest, the URL scheme receiver, the singleTask chat room getting onNewIntent) until
     * a chat room shows a talk. Like a device, the chat room's focused view is its current focus.
     */
    private CommentListActivity follow() {
        // Takes started activities one at a time and returns only from a freshly built room that
        // shows a talk.
        while (true) {
            final Intent[] started = new Intent[1];
            // A one-element array lets the lambda hand the intent it polled back to the loop.
            waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            Intent intent = started[0];
            // An implicit intent is resolved through the manifest and made explicit, so its class
            // name can be compared below.
            if (intent.getComponent() == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                intent.setClassName(app, info.activityInfo.name);
            }
            String cls = intent.getComponent().getClassName();
            // The receiver starts the chat room itself, so the loop goes on to the next started
            // activity.
            if (cls.equals(SchemeReceiver.class.getName())) {
                Robolectric.buildActivity(SchemeReceiver.class, intent).setup();
                continue;
            }
            // Any activity other than the chat room or the receiver fails the test.
            assertEquals(CommentListActivity.class.getName(), cls);
            // A live room receives the intent through newIntent, as a singleTask activity would.
            // The loop then waits for a further start and never returns this room.
            if (chat != null && !chat.get().isFinishing()) {
                chat.newIntent(intent);
                idle();
                continue;
            }
            // setup runs the whole create-to-resume lifecycle; idle then lets the room's queued
            // work finish before its state is read.
            chat = Robolectric.buildActivity(CommentListActivity.class, intent).setup();
            idle();
            Activity room = chat.get();
            // a room opened by user ids shows no talk: it finds or creates one, then hands it on
            if (room.isFinishing() || intent.hasExtra("user_id_list")) continue;
            // Robolectric does not track focus by itself, so the view that holds focus is recorded
            // as the activity's current focus.
            shadowOf(room).setCurrentFocus(room.getWindow().getDecorView().findFocus());
            return chat.get();
        }
    }

    private ListView comments() {
        return (ListView) chat.get().findViewById(R.id.messagesContainer);
    }

    /**
     * All texts in the window, in screen order; tests compare indexes to check how rows are
     * ordered.
     */
    private List<String> screen() {
        return texts(chat.get().getWindow().getDecorView());
    }

    private DateBaseHelper db() {
        return Utils.openDataBaseHelper(app, false);
    }

    /**
     * Types the text into the message field and taps send, as a user would.
     */
    private void send(String text) {
        ((EditText) chat.get().findViewById(R.id.messageEdit)).setText(text);
        chat.get().findViewById(R.id.send).performClick();
    }

    /**
     * An empty JsonObject stands in when the talk has no comments, so has("comment") is false
     * until the first one arrives.
     */
    private JsonObject lastServerComment(String talkId) {
        List<JsonObject> list = server.comments(talkId);
        return list.isEmpty() ? new JsonObject() : list.get(list.size() - 1);
    }

    /** The comment that the app's send made on the server, once it is there. */
    private JsonObject sent(String talkId, String text) {
        // Only the newest server comment is checked, so an older comment with the same text does
        // not satisfy the wait.
        waitFor(() -> lastServerComment(talkId).has("comment")
                && text.equals(lastServerComment(talkId).get("comment").getAsString()));
        return lastServerComment(talkId);
    }

    private View shownRow(String text) {
        return row(comments(), text);
    }

    /** Whether the row of the comment is shown with the given text (a status or a time). */
    private boolean shown(String comment, String text) {
        View row = shownRow(comment);
        return row != null && texts(row).contains(text);
    }

    /** The row of the dialog's list that shows the text, as its adapter draws it. */
    private static View item(Dialog dialog, String text) {
        // getView with a null convertView builds a fresh row from the adapter. Items are therefore
        // found even when the list has not laid them out.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (texts(item).contains(text)) return item;
        }
        return null;
    }

    /** Taps the dialog's menu row that shows the text. */
    private static void tapItem(Dialog dialog, String text) {
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                // performItemClick fires the list's item listener with position and id both equal
                // to i. Every row that matches is clicked.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Lets the action the item started run before the caller checks its effect.
        idle();
    }

    /**
     * Depth-first search that returns the first view of the class, the view itself included, or
     * null.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the comment sync the chat room asked for, as the system would. */
    private void startSync() {
        Intent intent;
        // Drains every started service intent. Only SyncCommentService intents are built, created
        // and started, with flags 0 and startId 0; the others are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SyncCommentService.class.getName())) {
                syncs.add(Robolectric.buildService(SyncCommentService.class, intent).create().startCommand(0, 0));
            }
        }
    }

    @Test
    public void openingTalkShowsStoredAndServerCommentsWithDateRows() {
        main = firstLogin();
        ListView talks = (ListView) main.findViewById(R.id.talk_list);
        // The talk row must show its unread count "1" before the room is opened, so the hidden
        // count checked later is an effect of reading.
        waitFor(() -> row(talks, TALK) != null && texts(row(talks, TALK)).contains("1"));
        openTalk(TALK);
        waitFor(() -> screen().contains("--- 4/2(火) ---"));
        // Viewing the talk marks it read, and the count view in the main list goes GONE.
        waitFor(() -> row(talks, TALK).findViewById(R.id.unread_cnt).getVisibility() == View.GONE);
        chat.get().onBackPressed();
        chat.pause().stop().destroy();
        // User "2" posts while no room is open, so the next opening must fetch this comment from
        // the server.
        JsonObject posted = server.call("2", "/api_talk/send_comment", "talk_id", "4", "comment", "今日の報告です。");

        synchronized (server) { // the server answers once the stored comments are on the screen
            openTalk(TALK);
            assertTrue(screen().contains("了解です。"));
        }
        waitFor(() -> screen().contains("今日の報告です。"));
        // The date label is built from the server's own timestamp through the same DateUtils call
        // the app uses, so the check does not depend on the test's clock.
        String today = DateUtils.getShowDateForCommentList(posted.getAsJsonObject("result")
                .getAsJsonObject("Comment").get("comment_ts").getAsString());
        List<String> s = screen();
        assertTrue(s.indexOf("--- 4/1(月) ---") < s.indexOf("了解です。"));
        assertTrue(s.indexOf("了解です。") < s.indexOf("--- 4/2(火) ---"));
        assertTrue(s.indexOf("--- 4/2(火) ---") < s.indexOf(today));
        assertTrue(s.indexOf(today) < s.indexOf("今日の報告です。"));

        chat.get().findViewById(R.id.setting).performClick();
        // The settings button must start EditTalkActivity with talkId "4".
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("jp.co.quarorex.sppmbizapps.bizchat.activity.EditTalkActivity", settings.getComponent().getClassName());
        assertEquals("4", settings.getStringExtra("talkId"));
        chat.get().onBackPressed();
        assertTrue(chat.get().isFinishing());
        // Back from the room finishes it without starting any other screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pullingDownLoadsOlderComments() {
        main = firstLogin();
        // Twenty-five new comments are added to the talk's three seeded ones, which gives 28 in
        // all.
        for (int i = 1; i <= 25; i++) {
            server.call("2", "/api_talk/send_comment", "talk_id", "4", "comment", "報告" + i);
        }
        openTalk(TALK);
        // The first load shows the 20 newest comments, 報告6 to 報告25, so 報告5 is absent.
        waitFor(() -> screen().contains("報告6"));
        assertFalse(screen().contains("報告5"));
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) chat.get().findViewById(R.id.refresh);
        long t = SystemClock.uptimeMillis();
        // A drag from y=100 to y=900 in 150-pixel steps, 800 pixels in all, is enough to start the
        // refresh.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 900; y += 150) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue(refresh.isRefreshing());
        // The spinner's animation (which Robolectric does not run) ends by calling the listener.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        waitFor(() -> {
            // Each poll scrolls to the top, so the oldest rows are attached and row() can see
            // them.
            comments().setSelection(0);
            return screen().contains("了解です。");
        });
        List<String> s = screen();
        // Once the older page is loaded, the earliest date row is the second text on the screen.
        assertEquals("--- 4/1(月) ---", s.get(1));
        assertTrue(s.indexOf("--- 4/2(火) ---") < s.indexOf("報告1"));
        // 25 sent plus 3 seeded gives 28 stored comments after the older page is loaded.
        assertEquals(28, db().selectCommentListByTalkId("4").size());
    }

    @Test
    public void sendingTextReachesServerAndRowTurnsSent() {
        main = firstLogin();
        openTalk(TALK);
        waitFor(() -> screen().contains("--- 4/2(火) ---"));
        int rows = comments().getCount();
        // An empty message adds no row and sends no request.
        send("");
        idle();
        assertEquals(rows, comments().getCount());
        assertNull(server.lastParams("/api_talk/send_comment"));

        send("見積もりを送ります。");
        ListView list = comments();
        // Before the server answers, the new last row shows 送信中.
        assertTrue(texts(list.getAdapter().getView(list.getCount() - 1, null, list)).contains("送信中"));
        JsonObject comment = sent("4", "見積もりを送ります。");
        // Once the send is answered, the row's time is the server's comment_ts as HH:mm and the
        // sending label is gone.
        String time = DateUtils.getFormatDate("HH:mm", comment.get("comment_ts").getAsString());
        waitFor(() -> shown("見積もりを送ります。", time));
        assertFalse(texts(shownRow("見積もりを送ります。")).contains("送信中"));
        // The comment is stored locally under the id the server gave it.
        assertEquals("見積もりを送ります。", db().selectById(CommentInfo.class, comment.get("id").getAsString()).getComment());

        // Leaving while the server has not answered yet: the comment still goes to this talk.
        synchronized (server) {
            send("よろしくお願いします。");
            chat.get().onBackPressed();
            chat.pause().stop().destroy();
        }
        sent("4", "よろしくお願いします。");
        // Waits until the comment sent just before leaving is stored locally.
        waitFor(() -> db().selectById(CommentInfo.class, lastServerComment("4").get("id").getAsString()) != null);
        // With no network, the comment seen after reopening can only come from the local database.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openTalk(TALK);
        assertTrue(screen().contains("よろしくお願いします。"));
    }

    @Test
    public void failedSendShowsMarkAndDeleteAndResendWork() {
        main = firstLogin();
        openTalk(TALK);
        waitFor(() -> screen().contains("了解です。"));
        server.setDown("/api_talk/send_comment", true);
        send("削除します");
        // With the server's send endpoint down, the row shows the "!" failure mark.
        waitFor(() -> shown("削除します", "!"));
        // Long-pressing 佐藤 花子's avatar makes the next message a reply to her comment.
        shownRow("佐藤 花子").findViewById(R.id.user_pic).performLongClick();
        send("返信します");
        waitFor(() -> shown("返信します", "!"));

        shownRow("削除します").findViewById(R.id.own_status).performClick();
        // Tapping the failure mark opens a menu; 削除 removes the unsent comment from the list.
        tapItem(ShadowDialog.getLatestDialog(), "削除");
        waitFor(() -> shownRow("削除します") == null);

        server.setDown("/api_talk/send_comment", false);
        shownRow("返信します").findViewById(R.id.own_status).performClick();
        tapItem(ShadowDialog.getLatestDialog(), "再送信");
        // The resend keeps the reply target set before the first attempt: parent "7" and user "2".
        JsonObject comment = sent("4", "返信します");
        assertEquals("7", comment.get("parent_id").getAsString());
        assertEquals("[\"2\"]", comment.get("to_user_ids").toString());
        waitFor(() -> shownRow("返信します") != null && !shown("返信します", "!"));
        // Exactly one copy is on the server, so the failed attempt left nothing behind.
        assertEquals(1, server.comments("4").stream()
                .filter(c -> c.has("comment") && c.get("comment").getAsString().equals("返信します")).count());
    }

    @Test
    public void mentionsCarryToUserIdsAndReplyParent() {
        main = firstLogin();
        openTalk(TALK);
        waitFor(() -> screen().contains("了解です。"));
        chat.get().findViewById(R.id.menu_button).performClick();
        idle();
        tapItem(ShadowDialog.getLatestDialog(), "宛先を追加");
        // The wait needs the new AlertDialog whose first text is its title, because the menu
        // dialog was the latest before it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "宛先を選択".equals(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0)));
        Dialog members = ShadowDialog.getLatestDialog();
        CheckBox jiro = item(members, "鈴木 次郎").findViewById(R.id.check);
        // The second tap clears the first, so only the row tapped next is selected.
        jiro.performClick(); // ticked and unticked again: not a destination
        jiro.performClick();
        item(members, "佐藤 花子").performClick();
        ((AlertDialog) members).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Long-pressing the title adds the everyone mention, and both mentions are shown before
        // sending.
        chat.get().findViewById(R.id.title).performLongClick();
        assertTrue(screen().containsAll(Arrays.asList("@sato", "@ALL")));
        send("全員に連絡です。");
        JsonObject comment = sent("4", "全員に連絡です。");
        // The picked member and ALL go out together, with no reply parent.
        assertEquals("[\"2\",\"ALL\"]", comment.get("to_user_ids").toString());
        assertFalse(comment.has("parent_id"));

        shownRow("了解です。").findViewById(R.id.user_pic).performLongClick();
        send("返信です。");
        comment = sent("4", "返信です。");
        // Replying to the comment by user "2" sets its id "7" as parent and user "2" as
        // destination.
        assertEquals("[\"2\"]", comment.get("to_user_ids").toString());
        assertEquals("7", comment.get("parent_id").getAsString());

        chat.get().findViewById(R.id.title).performLongClick();
        send("次は全員宛てです。");
        comment = sent("4", "次は全員宛てです。");
        // Only ALL is sent, so the reply target and destinations of the previous message do not
        // carry over.
        assertEquals("[\"ALL\"]", comment.get("to_user_ids").toString());
        assertFalse(comment.has("parent_id"));
    }

    @Test
    public void commentsAndReadMarksOfOthersAppearThroughSync() {
        // Polling is enabled on the server before login so that the room asks for a comment sync.
        server.setSetting("polling", "1");
        main = firstLogin();
        openTalk(TALK);
        waitFor(() -> screen().contains("了解です。"));
        startSync();
        assertEquals(1, syncs.size());
        syncs.get(0).startCommand(0, 0); // started again while running: one sync, which ends with the service
        server.call("2", "/api_talk/send_comment", "talk_id", "4", "comment", "会議室を予約しました。");
        // A comment posted by another user reaches the open room through the sync.
        waitFor(() -> screen().contains("会議室を予約しました。"));

        assertTrue(shown("おはようございます。今週の予定を共有します。", "既読1"));
        server.markRead("3", "4");
        // After user "3" reads talk "4", the read count of the own comment rises from 1 to 2.
        waitFor(() -> shown("おはようございます。今週の予定を共有します。", "既読2"));

        chat.get().onBackPressed();
        chat.pause();
        // Leaving the room and pausing it stops the sync service.
        assertEquals(SyncCommentService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        syncs.get(0).destroy();
        quiet();
    }

    @Test
    public void readCountOpensListOfMembersWhoRead() {
        main = firstLogin();
        openTalk(TALK);
        waitFor(() -> shown("おはようございます。今週の予定を共有します。", "既読1"));
        shownRow("おはようございます。今週の予定を共有します。").findViewById(R.id.own_status).performClick();
        // Tapping the read status opens a dialog titled with readers over members; here 1 of 2
        // members has read it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("既読メンバー( 1 / 2 )"));
        Dialog readers = ShadowDialog.getLatestDialog();
        // Readers are drawn in black, and members who have not read in gray #9E9E9E.
        assertEquals(Color.BLACK, ((TextView) item(readers, "佐藤 花子").findViewById(R.id.user_name)).getCurrentTextColor());
        assertEquals(Color.parseColor("#9E9E9E"), ((TextView) item(readers, "鈴木 次郎").findViewById(R.id.user_name)).getCurrentTextColor());
    }

    @Test
    public void profileBalloonOpensOneToOneTalkCreatingItWhenMissing() {
        main = firstLogin();
        openTalk(TALK);
        waitFor(() -> screen().contains("鈴木 次郎"));
        shownRow("鈴木 次郎").findViewById(R.id.user_pic).performClick();
        idle();
        Dialog profile = ShadowDialog.getLatestDialog();
        // The profile dialog shows the member's name, reading, mail address and phone number.
        assertTrue(texts(profile.getWindow().getDecorView()).containsAll(Arrays.asList(
                "鈴木 次郎", "すずき じろう", "jiro@example.com", "03-0000-0003")));
        profile.findViewById(R.id.balloon_icon).performClick();
        idle();
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(create.getWindow().getDecorView()).contains("鈴木 次郎 さんとのトークを作成しますか？"));
        // Confirming creation starts the chat room for the new talk, which follow runs.
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        CommentListActivity room = follow();
        assertEquals("鈴木 次郎", ((TextView) room.findViewById(R.id.title)).getText().toString());
        String talkId = room.getIntent().getStringExtra("talkId");
        assertEquals("one_to_one", db().selectById(TalkInfo.class, talkId).getType());
        // The server, asked as user "3", also holds the talk as one_to_one with 2 members.
        JsonObject talk = server.call("3", "/api_talk/get_talk_detail", "talk_id", talkId)
                .getAsJsonObject("result").getAsJsonObject("Talk");
        assertEquals("one_to_one", talk.get("type").getAsString());
        assertEquals(2, talk.get("member_cnt").getAsInt());
        // The room is used only once every dialog it showed has closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        send("はじめまして。");
        sent(talkId, "はじめまして。");
    }

    @Test
    public void urlSchemeFromOutsideOpensTalkByIdOrUsers() {
        main = firstLogin();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("sppmBizApps.BizChat://launch/open_talk?talk_id=4"));
        ResolveInfo info = app.getPackageManager().resolveActivity(view, 0);
        // The app's custom URL scheme resolves to SchemeReceiver through the manifest.
        assertEquals(SchemeReceiver.class.getName(), info.activityInfo.name);
        Robolectric.buildActivity(SchemeReceiver.class, view).setup();
        CommentListActivity room = follow();
        assertEquals(TALK, ((TextView) room.findViewById(R.id.title)).getText().toString());
        waitFor(() -> screen().contains("了解です。"));

        // Users 1 and 2 already share talk "5", so that talk is found and opened. follow skips the
        // room carrying user_id_list that hands the talk on.
        view = new Intent(Intent.ACTION_VIEW, Uri.parse("sppmBizApps.BizChat://launch/open_talk?user_id_list=1,2"));
        Robolectric.buildActivity(SchemeReceiver.class, view).setup();
        room = follow();
        assertEquals("5", room.getIntent().getStringExtra("talkId"));
        assertEquals("佐藤 花子", ((TextView) room.findViewById(R.id.title)).getText().toString());
        waitFor(() -> screen().contains("明日の会議は10時からです。"));
    }

    /** By URL, a one-to-one talk not made yet is created on the server and opened. */
    @Test
    public void urlSchemeCreatesAndOpensNewOneToOneTalk() {
        main = firstLogin();
        // Users 1 and 3 have no talk yet, so one is created on the server and opened.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("sppmBizApps.BizChat://launch/open_talk?user_id_list=1,3"));
        Robolectric.buildActivity(SchemeReceiver.class, view).setup();
        CommentListActivity room = follow();
        assertEquals("鈴木 次郎", ((TextView) room.findViewById(R.id.title)).getText().toString());
        assertEquals("one_to_one", db().selectById(TalkInfo.class, room.getIntent().getStringExtra("talkId")).getType());
    }

    @Test
    public void mentionOfUserNotStoredHereShowsTheirName() {
        main = firstLogin();
        waitFor(() -> row((ListView) main.findViewById(R.id.talk_list), TALK) != null);
        // User "3" is removed only from the local database before a comment mentioning them is
        // posted.
        db().delete(UserInfo.class, "id=?", new String[]{"3"});
        server.call("2", "/api_talk/send_comment", "talk_id", "4", "comment", "確認をお願いします。", "to_user_ids", "3");
        openTalk(TALK);
        // The mention still shows as @suzuki even though the user is not stored locally.
        waitFor(() -> shown("確認をお願いします。", "@suzuki"));
    }
}
