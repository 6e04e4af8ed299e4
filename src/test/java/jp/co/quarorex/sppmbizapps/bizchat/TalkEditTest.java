/*
 * Drives talk creation, renaming, leaving and member changes through the real activities, and
 * checks each result in two places: on the test server through members() and server.lastParams,
 * and in the local database through db(). The seeded talk 4 has users 1, 2 and 3 on the server.
 * Its local row keeps only the members other than the signed-in user 1 ("2,3"), and the assertions
 * rely on that split. Lists fill only after their data arrives, so list() waits for an exact row
 * count before any row is read or tapped. createTalk() starts from the main screen, while
 * editTalk() opens talk 4's edit screen directly.
 */
package jp.co.quarorex.sppmbizapps.bizchat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import com.google.gson.JsonElement;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.activity.AddMemberActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.CreateTalkActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.EditTalkActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a talk from the main screen; editing it from the chat room's settings; adding members. */
public class TalkEditTest extends AppTestBase {

    /**
     * Encryption is on only when the base info's flag is exactly "on"; any other value, null
     * included, opens the store unencrypted.
     */
    private DateBaseHelper db() {
        return Utils.openDataBaseHelper(app, "on".equals(BizchatApplication.getBaseInfo(app).getFlgEncryption()));
    }

    /** The talk's member ids on the server, asked as the given member. */
    private String members(String asUser, String talkId) {
        List<String> ids = new ArrayList<>();
        // Each entry of "result" nests the member under "User", and ids keep the server's order,
        // so a talk of users 1, 2 and 3 gives "1,2,3".
        for (JsonElement e : server.call(asUser, "/api_talk/get_member_list", "talk_id", talkId).getAsJsonArray("result")) {
            ids.add(e.getAsJsonObject().getAsJsonObject("User").get("id").getAsString());
        }
        return String.join(",", ids);
    }

    private static ListView list(android.app.Activity activity, int id, int rows) {
        ListView list = activity.findViewById(id);
        // getChildCount counts the rows laid out on screen, not the adapter's items, and the wait
        // needs exactly that many rows, so a list showing more keeps the wait going.
        waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    private CommentListActivity createTalk(String search, String name, int... rows) {
        firstLogin().findViewById(R.id.create_talk).performClick();
        CreateTalkActivity create = next(CreateTalkActivity.class);
        // Before any search the picker shows exactly two users.
        ListView users = list(create, R.id.user_list, 2);
        if (search != null) {
            EditText field = create.findViewById(R.id.search);
            field.setText(search);
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // A search must narrow the list to one row, so after it the only valid index is 0.
            users = list(create, R.id.user_list, 1);
        }
        // Row indices refer to the list as it stands now, searched or not, and each tap chooses
        // that user.
        for (int row : rows) users.getChildAt(row).performClick();
        ((EditText) create.findViewById(R.id.group_name)).setText(name);
        // Tapping create is expected to open the new talk's chat room, whose intent carries the
        // talk id that the tests read.
        create.findViewById(R.id.create).performClick();
        return next(CommentListActivity.class);
    }

    @Test
    public void createsOneToOneTalkWithSearchedUser() {
        // One user found by search and an empty name make a one-to-one talk.
        CommentListActivity room = createTalk("次郎", "", 0);
        String talkId = room.getIntent().getStringExtra("talkId");
        assertEquals("one_to_one", server.lastParams("/api_talk/create_talk").get("type"));
        // The server counts the creator too: user 1 plus the chosen user 3.
        assertEquals("1,3", members("1", talkId));
        TalkInfo talk = db().selectById(TalkInfo.class, talkId);
        // Locally only the partner is kept, and because no name was typed the talk takes the
        // partner's name.
        assertEquals("3", talk.getMemberList());
        assertEquals("鈴木 次郎", talk.getName());
    }

    @Test
    public void createsGroupTalkNamedByTypedName() {
        // Rows 0 and 1 chosen with a typed name make an informal group talk with that name.
        CommentListActivity room = createTalk(null, "企画会議", 0, 1);
        String talkId = room.getIntent().getStringExtra("talkId");
        assertEquals("talk_informal", server.lastParams("/api_talk/create_talk").get("type"));
        // Creator 1 plus the chosen users 2 and 3.
        assertEquals("1,2,3", members("1", talkId));
        TalkInfo talk = db().selectById(TalkInfo.class, talkId);
        assertEquals("企画会議", talk.getName());
        assertEquals("2,3", talk.getMemberList());
    }

    /** The edit screen of talk 4 "営業チーム", opened as the chat room's settings button opens it. */
    private EditTalkActivity editTalk(int rows) {
        Intent intent = new Intent(app, EditTalkActivity.class).putExtra("talkId", "4");
        // setup() takes the activity through create, start and resume, so its member load begins
        // here.
        EditTalkActivity edit = Robolectric.buildActivity(EditTalkActivity.class, intent).setup().get();
        // The list shows one row per member other than the signed-in user, plus a trailing add
        // row: talk 4 with users 1, 2 and 3 gives 3 rows.
        list(edit, R.id.member_list, rows);
        return edit;
    }

    @Test
    public void renamesTalkOnServerAndLocally() {
        firstLogin();
        EditTalkActivity edit = editTalk(3);
        EditText name = edit.findViewById(R.id.group_name);
        assertEquals("営業チーム", name.getText().toString());
        name.setText("営業部");
        edit.findViewById(R.id.update).performClick();
        // The rename is written back asynchronously, so the test polls the stored name instead of
        // reading it once.
        waitFor(() -> "営業部".equals(db().selectById(TalkInfo.class, "4").getName()));
        // the talk's local fields stay: its members, and it stays on the main list
        assertEquals("2,3", db().selectById(TalkInfo.class, "4").getMemberList());
        assertEquals(1, db().selectById(TalkInfo.class, "4").getVisible());
        assertEquals("更新しました", ShadowToast.getTextOfLatestToast());
        // The question is asked as user 2, another member, which shows the new name is on the
        // server and not only in user 1's view.
        assertEquals("営業部", server.call("2", "/api_talk/get_talk_detail", "talk_id", "4")
                .getAsJsonObject("result").getAsJsonObject("Talk").get("name").getAsString());
    }

    @Test
    public void leavesTalkFromChatRoomSettings() {
        firstLogin();
        Intent intent = new Intent(app, CommentListActivity.class).putExtra("talkId", "4");
        CommentListActivity room = Robolectric.buildActivity(CommentListActivity.class, intent).setup().get();
        // Waits until talk 4's comments are stored, so the empty check after leaving proves they
        // were deleted rather than never loaded.
        waitFor(() -> !db().selectCommentListByTalkId("4").isEmpty());
        room.findViewById(R.id.setting).performClick();
        EditTalkActivity edit = next(EditTalkActivity.class);
        list(edit, R.id.member_list, 3);
        // Quit opens a confirmation; confirm() accepts it and the leave request goes out.
        edit.findViewById(R.id.quit).performClick();
        confirm();
        // The leave is reported in a dialog, not a toast, so the wait reads all the texts in that
        // dialog's window.
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("トークから退出しました"));
        // Asked as user 2 because user 1 is no longer a member; users 2 and 3 remain.
        assertEquals("2,3", members("2", "4"));
        // Leaving deletes both the local talk row and its stored comments.
        assertNull(db().selectById(TalkInfo.class, "4"));
        assertTrue(db().selectCommentListByTalkId("4").isEmpty());
        // Accepting the result dialog finishes the edit screen.
        confirm();
        assertTrue(edit.isFinishing());
    }

    /** Taps the positive button of the dialog on top. */
    private static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void removesMemberBySwipingRow() {
        firstLogin();
        EditTalkActivity edit = editTalk(3);
        ListView list = edit.findViewById(R.id.member_list);
        // Row 0 holds user 2, whose removal below leaves "1,3"; its second text is the display
        // name.
        View row = list.getChildAt(0);
        assertEquals("佐藤 花子", texts(row).get(1));
        // The press starts 10 px inside the list's right edge, halfway down row 0, so every touch
        // lands on that row.
        float x = list.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves of 60 px each, 10 ms apart, drag the row left by up to 300 px.
        for (int i = 1; i <= 5; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
        // The up event at x - 300 ends the drag, and the row settles open once it has passed half
        // the width of its delete area.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 300, y, 0));
        idle();
        assertEquals(SwipeLayout.Status.Open, ((SwipeLayout) row).getOpenStatus());
        // Delete sits in the uncovered bottom view; confirm() accepts the removal dialog.
        row.findViewById(R.id.delete).performClick();
        confirm();
        waitFor(() -> "削除しました".equals(ShadowToast.getTextOfLatestToast()));
        // The server now holds users 1 and 3.
        assertEquals("1,3", members("1", "4"));
        waitFor(() -> "3".equals(db().selectById(TalkInfo.class, "4").getMemberList()));
        // One remaining member plus the add row make 2 rows.
        list(edit, R.id.member_list, 2);
        View addRow = list.getChildAt(1);
        // The add row must have an empty name and be closed; a list can reuse row views, so this
        // checks that row 0's open swipe did not carry over.
        assertEquals("", ((TextView) addRow.findViewById(R.id.user_name)).getText().toString());
        assertEquals(SwipeLayout.Status.Close, ((SwipeLayout) addRow).getOpenStatus());
        assertTrue(texts(list).contains("鈴木 次郎"));
        assertTrue(!texts(list).contains("佐藤 花子"));
        // The title counts every member, the signed-in user included: users 1 and 3 give 2.
        assertEquals("メンバー (2)", ((TextView) edit.findViewById(R.id.join_member_title)).getText().toString());
    }

    @Test
    public void addsChosenMembersAndIgnoresEmptyChoice() {
        // Removes user 3 on the server before sign-in, so talk 4 starts with users 1 and 2 and the
        // edit screen has 2 rows: user 2 and the add row.
        server.call("1", "/api_talk/del_member", "talk_id", "4", "user_id_list", "3");
        firstLogin();
        EditTalkActivity edit = editTalk(2);
        ((ListView) edit.findViewById(R.id.member_list)).getChildAt(1).findViewById(R.id.add).performClick();
        AddMemberActivity add = next(AddMemberActivity.class);
        // Only user 3, the one user not in the talk, is offered.
        ListView users = list(add, R.id.user_list, 1);
        add.findViewById(R.id.add).performClick(); // no one chosen: nothing is sent
        idle();
        // With no one chosen, no add_member request reaches the server and no dialog is left
        // showing.
        assertNull(server.lastParams("/api_talk/add_member"));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        users.getChildAt(0).performClick();
        add.findViewById(R.id.add).performClick();
        // After adding, the picker hands back to a new edit screen.
        EditTalkActivity back = next(EditTalkActivity.class);
        assertEquals("1,2,3", members("1", "4"));
        // The local row again lists the members other than user 1, so "2,3".
        assertEquals("2,3", db().selectById(TalkInfo.class, "4").getMemberList());
        assertTrue(texts(list(back, R.id.member_list, 3)).contains("鈴木 次郎"));
    }
}
