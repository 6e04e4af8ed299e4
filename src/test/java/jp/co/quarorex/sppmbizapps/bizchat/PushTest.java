/*
 * Checks how the app reacts to push messages and server-driven events: comment, talk and settings
 * pushes, quick replies from notifications, wipe and companion-app alerts, and the member-picture
 * service. FCM delivery is done by building BizchatFcmListenerService with a MESSAGING_EVENT
 * intent, and the APush path by broadcasts to the agent's actions. A payload is a comma-separated
 * string whose first field picks the kind: "cm" with talk id, sender id, comment id and text, "tk"
 * with a talk id, and "st" alone. Services the app starts do not run by themselves. started()
 * waits for the start intent and run() builds the service from it, so extras reach onStartCommand.
 * Notifications are read back by id from the shadow NotificationManager.
 */
package jp.co.quarorex.sppmbizapps.bizchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.LoginActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.MainActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.SplashActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.SystemAlertDialog;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.receiver.ReplyIntentReceiver;
import jp.co.quarorex.sppmbizapps.bizchat.service.BizchatFcmListenerService;
import jp.co.quarorex.sppmbizapps.bizchat.service.BizchatInstanceIDListenerService;
import jp.co.quarorex.sppmbizapps.bizchat.service.FCMIntentService;
import jp.co.quarorex.sppmbizapps.bizchat.service.ForceMemberImgService;
import jp.co.quarorex.sppmbizapps.bizchat.service.WearMessageSendService;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, quick reply, server-driven alerts and the member-picture service; the test is the push transport. */
public class PushTest extends AppTestBase {

    /**
     * Package name of the APush agent. The agent's service class and broadcast actions are built
     * from this prefix.
     */
    private static final String APUSH = "quarorex.APush.Agent";

    private DateBaseHelper db() {
        return Utils.openDataBaseHelper(app, false);
    }

    /** Waits for the app to start a service of that class (passing over other starts); returns its intent. */
    private Intent started(String cls) {
        // A one-element array lets the lambda hand out the intent it finds, because lambdas
        // capture only effectively final locals.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Consumes started-service intents in order. Starts of other classes are discarded
            // here, so a later call cannot find them.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                // The assignment always yields true, so one expression both records the match and
                // ends the wait.
                if (cls.equals(i.getComponent().getClassName())) return (found[0] = i) != null;
            }
            return false;
        });
        return found[0];
    }

    private <T extends Service> T run(Class<T> cls) {
        // Builds the service with the exact intent the app started it with. This only works for a
        // service the app does start, because started() waits for that intent first.
        return Robolectric.buildService(cls, started(cls.getName())).create().startCommand(0, 0).get();
    }

    /** FCM delivers a data message to the app's listening service. */
    private void push(String bizchat) {
        // The payload goes in the "bizchat" extra, for example "cm,4,<sender id>,<comment
        // id>,text".
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("bizchat", bizchat);
        Robolectric.buildService(BizchatFcmListenerService.class, message).create().startCommand(0, 0);
    }

    /** The new member's id (newMember). */
    private String shiro;

    /** A colleague new to the company joins talk 4. */
    private void newMember() {
        // The user is added only on the server. The app has no record of them until a push makes
        // it fetch them.
        shiro = server.addUser("shiro", "高橋 四郎", "#8E24AA");
        server.call("2", "/api_talk/add_member", "talk_id", "4", "user_id_list", shiro);
    }

    /** After first login, the new member writes in talk 4 and FCM pushes it; returns the notification. */
    private Notification pushComment() {
        firstLogin();
        newMember();
        // The comment id is taken from the server's reply, so the push names a comment that really
        // exists there.
        String c = id(server.call(shiro, "/api_talk/send_comment", "talk_id", "4", "comment", "見積もりを送りました"), "Comment");
        push("cm,4," + shiro + "," + c + ",見積もりを送りました");
        idle();
        // FCM comment notifications are read at id 1, while the APush stamp test reads id 2.
        return notification(1);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String id(JsonObject reply, String kind) {
        // Reads result.<kind>.id, for example result.Comment.id from a send_comment reply.
        return reply.getAsJsonObject("result").getAsJsonObject(kind).get("id").getAsString();
    }

    private String alertMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Gathers every text in the dialog's window as one string, so callers check with contains
        // rather than equality.
        return texts(dialog.getWindow().getDecorView()).toString();
    }

    @Test
    public void tokenRegistrationReachesServer() {
        firstLogin();
        run(FCMIntentService.class);
        // The token the service registered must reach the server as user 1's token.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> token.equals(server.token("1")));

        // Writes the next token into the firebase preferences. The ID-change event then makes the
        // app start FCMIntentService again, and the server must end up holding the new value.
        app.getSharedPreferences("firebase", 0).edit().putString("token", "refreshed-token").commit();
        Robolectric.buildService(BizchatInstanceIDListenerService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 0);
        run(FCMIntentService.class);
        waitFor(() -> "refreshed-token".equals(server.token("1")));
    }

    @Test
    public void commentForClosedTalkPostsNotificationWithReplyActions() {
        Notification n = pushComment();
        // The title is the app name plus the talk name. The text names the sender, whom the app
        // had to fetch because they were new (checked next).
        assertEquals("BizChat 営業チーム", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("高橋 四郎:見積もりを送りました", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(db().selectById(UserInfo.class, shiro));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CommentListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("4", open.getStringExtra("talkId"));

        // The wearable extender carries two actions: the first offers the fixed reply_choices, the
        // second allows free-form input.
        List<NotificationCompat.Action> actions = new NotificationCompat.WearableExtender(n).getActions();
        assertEquals(2, actions.size());
        assertArrayEquals(app.getResources().getStringArray(R.array.reply_choices),
                actions.get(0).getRemoteInputs()[0].getChoices());
        assertTrue(actions.get(1).getRemoteInputs()[0].getAllowFreeFormInput());
    }

    @Test
    public void commentInTalkNotYetStoredStillNotifies() {
        firstLogin();
        String talk = id(server.call("2", "/api_talk/create_talk", "user_id_list", "1,3", "name", "新規案件"), "Talk");
        String c = id(server.call("3", "/api_talk/send_comment", "talk_id", talk, "comment", "よろしく"), "Comment");
        push("cm," + talk + ",3," + c + ",よろしく");
        // The talk is not stored locally, so the title ends after "BizChat ", yet the sender's
        // name is still resolved.
        assertEquals("BizChat ", notification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("鈴木 次郎:よろしく", notification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void talkMessageAddsTheTalk() {
        MainActivity main = firstLogin();
        String id = id(server.call("2", "/api_talk/create_talk", "user_id_list", "1,3", "name", "新規案件"), "Talk");
        push("tk," + id);
        // The "tk" message makes the app fetch and store the talk, with its member list as the
        // server returns it, and the main screen must then show it.
        assertEquals("2,3", db().selectById(TalkInfo.class, id).getMemberList());
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("新規案件(3)"));
    }

    @Test
    public void apushRegistrationReachesServer() {
        PackageInfo agent = new PackageInfo();
        agent.packageName = APUSH;
        // Installing a package under the agent's name is what makes the app register with APush at
        // login and pass its service and customer ids.
        shadowOf(app.getPackageManager()).installPackage(agent);
        firstLogin();
        Intent start = started(APUSH + ".PPSCService");
        assertEquals("stub-app", start.getStringExtra("ServiceID"));
        assertEquals("stub-customer", start.getStringExtra("CustomerID"));

        // A REGISTRATION broadcast with ClientID and URL must be forwarded to the server as user
        // 1's apush_token and apush_url.
        app.sendBroadcast(new Intent(APUSH + ".intent.REGISTRATION")
                .putExtra("ClientID", "client-7").putExtra("URL", "https://apush.example/7"));
        waitFor(() -> server.apush("1") != null);
        assertEquals("client-7", server.apush("1").get("apush_token"));
        assertEquals("https://apush.example/7", server.apush("1").get("apush_url"));

        // A RegResult of "failed" instead opens a SystemAlertDialog with the registration error.
        app.sendBroadcast(new Intent(APUSH + ".intent.REGISTRATION").putExtra("RegResult", "failed"));
        next(SystemAlertDialog.class);
        assertTrue(alertMessage().contains(app.getString(R.string.apush_registration_error)));
    }

    @Test
    public void apushStampCommentPostsNotification() throws Exception {
        firstLogin();
        String c = id(server.call("3", "/api_talk/send_stamp", "talk_id", "4", "stamp_set_id", "1", "file_name", "s2.png"), "Comment");
        // Slows server replies by 4000 ms. The check below that idle finishes within 2000 ms shows
        // the receiver does not block the main thread on them.
        slowServer(4000); // the receiver's requests leave the main thread free meanwhile
        long start = System.currentTimeMillis();
        // The payload arrives as JSON in the "Message" extra. A stamp comment has no text field,
        // so the notification text ends at the colon.
        app.sendBroadcast(new Intent(APUSH + ".intent.RECEIVE").putExtra("Message", "{\"bizchat\":\"cm,4,3," + c + "\"}"));
        idle();
        assertTrue(System.currentTimeMillis() - start < 2000);
        waitFor(() -> notification(2) != null);
        // The APush path titles its notification with a full-width colon after "BizChat", unlike
        // the FCM path.
        assertEquals("BizChat： 営業チーム", notification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("鈴木 次郎:", notification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void quickReplyIsSent() throws Exception {
        Notification n = pushComment();
        NotificationCompat.Action choices = new NotificationCompat.WearableExtender(n).getActions().get(0);
        Bundle answer = new Bundle();
        // The key must match the result key of the choices action's RemoteInput, or the app finds
        // no reply in the intent.
        answer.putCharSequence("extra_voice_reply", "了解しました");
        Intent reply = new Intent();
        RemoteInput.addResultsToIntent(choices.getRemoteInputs(), reply, answer);
        // Sending the action's PendingIntent with the filled-in intent delivers the reply, and the
        // app then starts WearMessageSendService.
        choices.getActionIntent().send(app, 0, reply);
        idle();
        WearMessageSendService service = run(WearMessageSendService.class);
        waitFor(() -> {
            List<JsonObject> sent = server.comments("4");
            // The last comment the server holds for talk 4 must be user 1's reply.
            JsonObject last = sent.get(sent.size() - 1);
            return "1".equals(last.get("user_id").getAsString()) && "了解しました".equals(last.get("comment").getAsString());
        });
        // stored as the server's copy, so the room opens on it and asks only for what is newer
        waitFor(() -> {
            List<CommentInfo> mine = db().selectCommentListByTalkId("4");
            return "了解しました".equals(mine.get(mine.size() - 1).getComment())
                    && mine.get(mine.size() - 1).getStatus() == Constant.CommentStatus.SEND.code();
        });
        waitFor(() -> shadowOf(service).isStoppedBySelf()); // its send done, the service stops
        // Opening the talk from the notification's own intent must show the reply that was stored.
        CommentListActivity talk = Robolectric.buildActivity(CommentListActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        waitFor(() -> texts(talk.getWindow().getDecorView()).contains("了解しました"));
        // a reply typed on the watch comes as extra_message, with no remote input
        app.sendBroadcast(new Intent("4").setClass(app, ReplyIntentReceiver.class).putExtra("extra_message", "承知しました"));
        idle();
        assertTrue(started(WearMessageSendService.class.getName()).getStringExtra("message_info").contains("承知しました"));
    }

    @Test
    public void wipeResponseClearsDataBehindAlert() {
        firstLogin();
        // With the wipe flag set for user 1, the request caused by the push answers with a wipe.
        server.setWipe("1", true);
        push("cm,4,2,7,了解です。");
        next(SystemAlertDialog.class);
        assertTrue(alertMessage().contains(app.getString(R.string.wipe_flg_msg)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        LoginActivity login = next(LoginActivity.class);
        assertEquals("login_first", login.getIntent().getType());
        assertTrue(db().selectAll(TalkInfo.class).isEmpty());
        assertTrue(db().selectAll(UserInfo.class).isEmpty());
        assertFalse(prefs().getBoolean("initiated", true));
    }

    @Test
    public void settingsMessageRefreshesSettingsAndCompanionAppGateApplies() {
        firstLogin();
        // The "st" push makes the app refresh its settings. With flg_sppm on, a later splash start
        // must stop at the need_sppm_msg alert.
        server.setSetting("flg_sppm", "on");
        push("st");
        waitFor(() -> prefs().getBoolean("flg_sppm", false));
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(SystemAlertDialog.class);
        assertTrue(alertMessage().contains(app.getString(R.string.need_sppm_msg)));
    }

    @Test
    public void memberPictureServiceStoresNewMember() {
        firstLogin();
        newMember();
        // Starting from the splash is what makes the app start ForceMemberImgService, which must
        // store the member added only on the server, along with their picture.
        Robolectric.buildActivity(SplashActivity.class).setup();
        ForceMemberImgService service = run(ForceMemberImgService.class);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // Exactly one row for shiro must exist, so the service stored the member once and no
        // duplicate was added.
        assertEquals(1, db().select(UserInfo.class, null, "id=?", new String[]{shiro}, null, null, null).size());
        assertNotNull(Utils.readImageBitmap(app, shiro));
    }
}
