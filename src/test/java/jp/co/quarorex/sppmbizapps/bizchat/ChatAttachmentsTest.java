/*
 * End-to-end Robolectric tests of attachments in a chat room, run against the in-process server
 * that AppTestBase starts. Each test logs in, opens talk 4 from the talk list through openTalk,
 * and acts through the real views, dialogs and started activities. It then checks both what the
 * server stored, through last and server.file, and the row the app shows, through shown. Uploads
 * and downloads run off the main thread, so every check waits with waitFor. A test that takes an
 * endpoint down turns it back on before expecting success.
 */
package jp.co.quarorex.sppmbizapps.bizchat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.wq.photo.PickActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.FileListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.MainActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.PreviewActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.StampInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.service.RecordingService;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: stamps, photos, voice, documents, location and received files in the chat room. */
public class ChatAttachmentsTest extends AppTestBase {

    /** Logs in and taps the talk in the talk list, as the user opens it. */
    private CommentListActivity openTalk(String talkId) {
        // firstLogin goes through the login screen and returns the main screen, whose talk list is
        // filled by a sync.
        MainActivity main = firstLogin();
        ListView list = main.findViewById(R.id.talk_list);
        // The row exists only once the talk sync has filled the adapter, so it is polled for
        // before the click.
        waitFor(() -> row(list, talkId) != null);
        row(list, talkId).performClick();
        CommentListActivity chat = next(CommentListActivity.class);
        // Robolectric does not move focus on its own, so the focus the chat screen requests is set
        // by hand.
        shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.messagesContainer)); // as onCreate asks
        // Opening the room fires the file-permit and comment-list requests. Waiting for both keeps
        // later steps from racing those initial fetches.
        waitFor(() -> server.lastParams("/api_talk/get_talk_file_permit") != null
                && server.lastParams("/api_talk/get_comment_list") != null);
        return chat;
    }

    private static View row(ListView list, String talkId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children cover only the visible positions, so child i maps to adapter position
            // firstVisible + i. A talk that is off screen returns null and keeps waitFor polling.
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof TalkInfo && talkId.equals(((TalkInfo) item).getId())) return list.getChildAt(i);
        }
        return null;
    }

    private JsonObject last(String talkId) {
        List<JsonObject> comments = server.comments(talkId);
        // Takes the final element of the server's list for the talk as the newest comment. An
        // empty list throws IndexOutOfBoundsException.
        return comments.get(comments.size() - 1);
    }

    /** Waits until the talk's last row is the server's comment, sent and laid out, and returns its view. */
    private static View shown(CommentListActivity chat, JsonObject comment) {
        ListView list = chat.findViewById(R.id.messagesContainer);
        // Matches by the server's comment id, and requires that no layout be pending, so
        // getChildAt below sees rows built for the current data.
        waitFor(() -> comment.get("id").getAsString().equals(((CommentInfo) list.getItemAtPosition(list.getCount() - 1)).getId())
                && !list.isLayoutRequested()); // the rows are laid out for the adapter's last change
        // Maps the last adapter position to its child index: with 12 items and first visible
        // position 8, this is child 3.
        View row = list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
        // A hidden status view means the row shows neither a sending mark nor the failed "!" mark.
        assertEquals(View.GONE, row.findViewById(R.id.own_status).getVisibility());
        return row;
    }

    /** Chooses the first stamp of the set "basic" in the stamp panel; returns the panel's pages. */
    private static ViewPager chooseStamp(CommentListActivity chat) {
        chat.findViewById(R.id.stamp_button).performClick();
        waitFor(() -> chat.findViewById(R.id.stamp_layout).getVisibility() == View.VISIBLE);
        SmartTabLayout tabs = chat.findViewById(R.id.stamp_tab);
        // Tab 0 is the history and tab 1 is the first set. The tab's tag appears once that set's
        // icon has loaded.
        waitFor(() -> tabs.getTabAt(1).getTag() != null); // the set's icon is downloaded
        tabs.getTabAt(1).performClick();
        ViewPager pager = chat.findViewById(R.id.stamp_view_pager);
        // The pager's child 1 is taken as the page for tab 1.
        ListView page = (ListView) pager.getChildAt(1);
        waitFor(() -> page.getChildCount() > 0); // the set's zip is downloaded and unzipped
        // Tapping a stamp opens a confirmation dialog, and clicking the first view of its content
        // sends the stamp.
        page.getChildAt(0).findViewById(R.id.stamp0).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
        return pager;
    }

    @Test
    public void sendStamp() {
        CommentListActivity chat = openTalk("4");
        ViewPager pager = chooseStamp(chat);
        waitFor(() -> server.comments("4").size() == 4); // the seeded three (the last a stamp too), then this one
        // The stamp id is the set id, "-" and the file name, matching how readZipFile names
        // unzipped files: set 1 with s1.png gives 1-s1.png.
        assertTrue(last("4").toString().contains("\"stamp_id\":\"1-s1.png\""));
        View row = shown(chat, last("4"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.own_stamp).getVisibility());
        // it joins the history, kept under the history's id
        assertEquals(Arrays.asList("1-s1.png"), Utils.openDataBaseHelper(app, false)
                .selectById(StampInfo.class, "history").getFile_name_list());
        // Reopening the panel on tab 0 shows the history page, whose adapter must now hold exactly
        // one row.
        chat.findViewById(R.id.stamp_button).performClick();
        ((SmartTabLayout) chat.findViewById(R.id.stamp_tab)).getTabAt(0).performClick();
        idle();
        assertEquals(1, ((ListView) pager.getChildAt(0)).getAdapter().getCount());
    }

    /** Waits for the talk's last comment to fail, taps its mark and returns the menu (0 削除, 1 再送信). */
    private static ListView failed(CommentListActivity chat) {
        ListView list = chat.findViewById(R.id.messagesContainer);
        // getView builds a fresh row on each poll, so the check does not depend on the list having
        // laid out its children.
        waitFor(() -> texts(list.getAdapter().getView(list.getCount() - 1, null, list)).contains("!"));
        list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.own_status).performClick();
        idle();
        // The failure menu is a ListView inside the latest dialog, and find walks the dialog's
        // decor view to reach it.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    /** A stamp whose send failed is sent again as that stamp; another one is deleted alone. */
    @Test
    public void failedStampIsSentAgainOrDeleted() {
        CommentListActivity chat = openTalk("4");
        // With send_stamp down, the server refuses the stamp, so the row ends up marked failed.
        server.setDown("/api_talk/send_stamp", true);
        chooseStamp(chat);
        ListView menu = failed(chat);
        server.setDown("/api_talk/send_stamp", false);
        // Item 1 resends. The endpoint is back up first, so the resend reaches the server.
        menu.performItemClick(null, 1, 1);
        // The count is four, not five, because the refused attempt stored nothing and only the
        // resend adds a comment.
        waitFor(() -> server.comments("4").size() == 4);
        JsonObject sent = last("4");
        assertTrue(sent.toString().contains("\"stamp_id\":\"1-s1.png\""));
        shown(chat, sent);
        server.setDown("/api_talk/send_stamp", true);
        chooseStamp(chat);
        // Item 0 deletes the second failed stamp, so the last row shown is again the resent one.
        failed(chat).performItemClick(null, 0, 0);
        shown(chat, sent);
    }

    /** Taps the attachment menu's row with that text. */
    private static void menu(CommentListActivity chat, int row) {
        chat.findViewById(R.id.menu_button).performClick();
        idle();
        ListView rows = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by their text, not their position, so a reordered menu still works.
            // If no row has that text, nothing is clicked.
            if (chat.getString(row).equals(rows.getItemAtPosition(i))) rows.performItemClick(rows.getChildAt(i), i, i);
        }
        idle();
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        // Depth-first in view order, root included, so the first match found wins.
        if (cls.isInstance(view)) return cls.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable between runs, and two files of equal
        // size get identical bytes.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** A file of the given size under external storage, as the user keeps them. */
    private static File file(String path, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // Files.write creates the file or truncates an existing one, so each test starts from
        // exactly these bytes.
        Files.write(file.toPath(), bytes(size));
        return file;
    }

    @Test
    public void sendPhotoThroughPicker() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        File photo = file("DCIM/photo.jpg", 1536 * 1024);
        CommentListActivity chat = openTalk("4");
        menu(chat, R.string.choose_pic);
        // The chat starts the picker for a result. The test builds PickActivity from that intent
        // and relays results by hand, because no system picker runs.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        PickActivity picker = Robolectric.buildActivity(PickActivity.class, pick).setup().get();
        // the system picker returns the chosen photo
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // The original request intent is passed back with the picker's result so the chat can
        // match it to its request.
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ListView list = chat.findViewById(R.id.messagesContainer);
        // Checked right after the result, before any idle, because the row is already present with
        // the sending status.
        assertEquals(Constant.CommentStatus.SENDING.code(), ((CommentInfo) list.getItemAtPosition(list.getCount() - 1)).getStatus());
        waitFor(() -> last("4").has("file_info"));
        // The upload names the file by its base name only.
        assertEquals("photo.jpg", server.lastParams("/api_talk/send_cmt_file").get("file"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.file(last("4").get("id").getAsString()));
        assertEquals(View.VISIBLE, shown(chat, last("4")).findViewById(R.id.own_image).getVisibility());
    }

    @Test
    public void sendVoiceRecording() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CommentListActivity chat = openTalk("4");
        menu(chat, R.string.choose_sound);
        chat.findViewById(R.id.btnRecord).performClick(); // a recording cancelled: the next press records again
        // Cancelling once checks that a cancel resets the record button and clears the
        // keep-screen-on flag, so the next press starts a new recording.
        chat.findViewById(R.id.audio_recorder_cancel).performClick();
        assertEquals(0, chat.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        while (shadowOf(app).getNextStartedService() != null); // the talk's sync service and the cancelled recording
        menu(chat, R.string.choose_sound);
        chat.findViewById(R.id.btnRecord).performClick();
        // Robolectric only records service starts, so the test pulls the RecordingService intent
        // and drives its lifecycle itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.class.getName(), start.getComponent().getClassName());
        // startCommand runs onStartCommand, which sets up MediaRecorder on the intent's file_path.
        ServiceController<RecordingService> recording = Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 0);
        // the test is the microphone: MediaRecorder writes the AAC file at the path the service was given
        byte[] voice = bytes(4000);
        // The path comes from the intent the app built, so the bytes land exactly where the app
        // later reads them.
        Files.write(Paths.get(start.getStringExtra("file_path")), voice);
        chat.findViewById(R.id.btnRecord).performClick(); // stop
        // The stop press asks the system to stop the service, and the test sees that as a
        // stopped-service intent.
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // destroy runs onDestroy, which stops and releases the recorder. The stop request alone
        // does not run it under Robolectric.
        recording.destroy();
        chat.findViewById(R.id.btnRecord).performClick(); // play
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        try (InputStream in = app.getContentResolver().openInputStream(play.getData())) {
            // Reading through the resolver checks that the served URI yields exactly the recorded
            // bytes.
            assertArrayEquals(voice, in.readAllBytes());
        }
        chat.findViewById(R.id.btnPause).performClick(); // send
        waitFor(() -> last("4").has("file_info"));
        // The server's file_info records the recording's type as "sound".
        assertEquals("sound", last("4").getAsJsonObject("file_info").get("type").getAsString());
        assertArrayEquals(voice, server.file(last("4").get("id").getAsString()));
        assertEquals(View.VISIBLE, shown(chat, last("4")).findViewById(R.id.own_image).getVisibility());
    }

    @Test
    public void sendDocumentFromFileList() throws Exception {
        File doc = file("Documents/report2020.pdf", 5000);
        // The zip is present so that a list count of 1 shows non-document types are filtered out.
        file("Documents/notes.zip", 100); // not a document type
        CommentListActivity chat = openTalk("4");
        menu(chat, R.string.choose_file);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        FileListActivity files = Robolectric.buildActivity(FileListActivity.class, pick).setup().get();
        ListView list = files.findViewById(R.id.file_list);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getCount());
        String path = doc.getPath();
        // For /storage/emulated/0/Documents/report2020.pdf the expected text is
        // /Documents/report2020.pdf. With no "0" in the path, indexOf gives -1 and the whole path
        // is expected.
        assertEquals(path.substring(path.indexOf('0') + 1), // the storage root, up to its "0", is left out
                ((TextView) list.getChildAt(0).findViewById(R.id.file_path)).getText().toString());
        // The row tap opens a confirmation dialog, and its positive button confirms the choice.
        list.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The file list's result goes back to the chat under the original request intent.
        shadowOf(chat).receiveResult(pick, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        waitFor(() -> last("4").has("file_info"));
        assertEquals("report2020.pdf", last("4").getAsJsonObject("file_info").get("name").getAsString());
        assertArrayEquals(Files.readAllBytes(doc.toPath()), server.file(last("4").get("id").getAsString()));
        assertEquals(View.VISIBLE, shown(chat, last("4")).findViewById(R.id.own_image).getVisibility());
    }

    @Test
    public void sendLocation() {
        // Map images are fetched through the proxy setting, and pointing it at the server lets the
        // test see the fetched URL in server.proxied().
        prefs().edit().putString("proxy_address", "localhost:" + server.getPort()).commit(); // the user's proxy setting
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so the app can request fixes from it.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CommentListActivity chat = openTalk("4");
        menu(chat, R.string.choose_location);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.75);
        fix.setAccuracy(10);
        // The fix is delivered to listeners on the GPS provider. The comment stores it as
        // latitude, longitude, accuracy and provider: "35.5,139.75,10.0,gps".
        shadowOf(gps).simulateLocation(fix);
        waitFor(() -> last("4").has("location"));
        assertEquals("35.5,139.75,10.0,gps", last("4").get("location").getAsString());
        String id = last("4").get("id").getAsString();
        // The downloaded map image is saved in the files directory as the comment id followed by
        // "_map".
        waitFor(() -> new File(app.getFilesDir(), id + "_map").exists());
        // The static-map request puts a red marker at the fix, and "%7C" is the URL-encoded "|"
        // separator.
        assertTrue(server.proxied().stream().anyMatch(u -> u.startsWith("http://maps.google.com/maps/api/staticmap?markers=color:red%7C35.5,139.75&")));
        assertEquals(View.VISIBLE, shown(chat, last("4")).findViewById(R.id.own_image).getVisibility());
    }

    /**
     * Taps the file on the talk's last row (another user's) until it acts: the row downloads the
     * file, and a tap before the row has taken the download only shows it.
     */
    private static void tapLastRow(CommentListActivity chat, Callable<Boolean> acted) {
        ListView list = chat.findViewById(R.id.messagesContainer);
        waitFor(() -> {
            // Each poll scrolls and re-finds the child, because the row may be recycled or rebound
            // between polls.
            list.setSelection(list.getCount() - 1); // the user scrolls down to it
            idle();
            View row = list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
            // The child can be null while the list has not laid out the last position yet.
            if (row != null) row.findViewById(R.id.other_image).performClick();
            idle();
            return acted.call();
        });
    }

    @Test
    public void openReceivedImageInPreviewAndDownload() throws Exception {
        byte[] photo = bytes(3000);
        // Seeds a file comment in talk 4 before login, so the first comment fetch brings it. The
        // returned id names the local copies.
        String id = server.postFile("2", "4", "photo.png", photo).get("id").getAsString();
        CommentListActivity chat = openTalk("4");
        // Polls until a tap has started an activity, not merely shown the file in the row.
        tapLastRow(chat, () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<PreviewActivity> shown = started(PreviewActivity.class);
        PreviewActivity preview = shown.get();
        ImageView image = preview.findViewById(R.id.preview);
        waitFor(() -> image.getDrawable() != null);
        // Leaving with Home and returning must not clear the image: the drawable is still set
        // after stop and restart.
        shown.pause().stop().restart().start().resume(); // left (Home) and back: the picture stays
        assertNotNull(image.getDrawable());
        // The received file is kept privately as the comment id, "_bizchat_", and the original
        // name.
        assertEquals(new File(app.getFilesDir(), id + "_bizchat_photo.png").getPath(), preview.getIntent().getStringExtra("file_path"));
        preview.findViewById(R.id.download_button).performClick();
        // The toast is checked at once, because the downloading message appears before the copy
        // finishes.
        assertEquals(app.getString(R.string.image_downloading), ShadowToast.getTextOfLatestToast());
        File saved = new File(Constant.BIZCHAT_FILE_SAVE_PATH + "photo.png");
        waitFor(() -> app.getString(R.string.file_download_completed, "photo.png").equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
        // A second download of the same name shows the already-downloaded message.
        preview.findViewById(R.id.download_button).performClick();
        assertEquals(app.getString(R.string.image_downloaded), ShadowToast.getTextOfLatestToast());
        preview.findViewById(R.id.share_button).performClick();
        // Share wraps the send intent in a chooser, and the inner intent is taken from its
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream extra must be a content URI that reads back as the photo's exact bytes.
        try (InputStream in = app.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test
    public void receivedWordDocumentOffersDownload() throws Exception {
        byte[] doc = bytes(2000);
        String id = server.postFile("2", "4", "minutes.doc", doc).get("id").getAsString();
        server.setDown("/api_talk/get_cmt_file", true); // the row's download fails: it is not asked for again and again
        CommentListActivity chat = openTalk("4");
        // quiet returns only after a second with no requests, showing the failed download is not
        // retried in a loop.
        quiet();
        server.setDown("/api_talk/get_cmt_file", false); // a tap tries again
        // Polls until a tap opens a dialog holding a list, which is the file menu shown once the
        // download succeeds.
        tapLastRow(chat, () -> ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class) != null);
        ListView rows = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Row 1 of the menu is the download entry.
        assertEquals(app.getString(R.string.download), rows.getItemAtPosition(1));
        // The private copy must not be writable by other users while the menu is open.
        assertFalse(Files.getPosixFilePermissions(new File(app.getFilesDir(), id + "_bizchat_minutes.doc").toPath())
                .contains(PosixFilePermission.OTHERS_WRITE)); // the menu leaves the file private
        // Choosing download copies the file to the shared save folder under its original name.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        waitFor(() -> app.getString(R.string.file_download_completed, "minutes.doc").equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(doc, Files.readAllBytes(Paths.get(Constant.BIZCHAT_FILE_SAVE_PATH + "minutes.doc")));
    }
}
