/*
 * Handles Firebase data messages whose "bizchat" field is a comma list starting with a type code.
 * For "cm" (new comment) it broadcasts "update_talk_list" and makes sure the comment's creator is
 * in the local user table, fetching from the server if needed. It then decides whether to vibrate
 * and, unless that talk is open in CommentListActivity, posts a notification. The notification
 * carries choice and voice reply actions for a wearable and a tap intent that opens the talk. For
 * "tk" (talk changed) it fetches the talk, its image and members, caches new users and their
 * images, carries over local per-talk state and rewrites the stored talk row. For "st" it only
 * broadcasts a settings update. All loaders run synchronously on the thread that delivers the
 * message.
 */
package jp.co.quarorex.sppmbizapps.bizchat.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.BaseInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetCommentDetailLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetMemberListLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetTalkDetailLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetTalkImgLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetUserDetailLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetUserImgLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetCommentDetailResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetMemberListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetTalkDetailResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetUserDetailResponse;
import jp.co.quarorex.sppmbizapps.bizchat.receiver.ReplyIntentReceiver;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.FileUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

public class BizchatFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = BizchatFcmListenerService.class.getSimpleName();

    /**
     * Context used by loaders, the database helper and the anonymous image threads.
     */
    private Context mSelf = this;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        //getBaseInfo
        SharedPreferences sharedPreferences =
                getSharedPreferences("baseInfo", Context.MODE_PRIVATE);

        String flgEncryption;

        // Prefers the in-memory base info. Otherwise the flag comes from preferences, where the ""
        // default is not "on", so the database is opened without encryption.
        if (BizchatApplication.getBaseInfo(mSelf) != null) {
            flgEncryption = BizchatApplication.getBaseInfo(mSelf).getFlgEncryption();
        } else {
            flgEncryption =
                    sharedPreferences.getString("flg_encryption", "");
        }
        DateBaseHelper dataBaseHelper =
                Utils.openDataBaseHelper(mSelf, "on".equals(flgEncryption));

        // For example, "cm,t1,u2,c3,hello" gives talk t1, creator u2, comment c3 and text "hello".
        // The comment, the last field, may itself hold commas.
        String[] bizchatMsg = message.getData().get("bizchat").split(",", 5);
        if (bizchatMsg.length > 0) {
            // A "cm" payload must carry at least four fields (code, talk, creator, comment id);
            // only the comment text may be missing.
            if ("cm".equals(bizchatMsg[0])) {
                //comment notification
                final String talkId = bizchatMsg[1];
                final String createdId = bizchatMsg[2];
                final String commentId = bizchatMsg[3];
                String comment = "";
                // For example "cm,t1,u2,c3" has four fields, so the notification text stays empty
                // apart from the creator prefix.
                if (bizchatMsg.length > 4) {
                    comment = bizchatMsg[4];
                }
                //send broadcast
                Intent intent =
                        new Intent("update_talk_list");
                intent.putExtra("talkId", bizchatMsg[1]);
                // Sent before any lookup, so the talk list refreshes even when the creator fetch
                // below fails and no notification is shown.
                sendBroadcast(intent);

                //get created user name for the notification text
                UserInfo userInfo = dataBaseHelper.selectById(UserInfo.class, createdId);
                // A missing creator is fetched and cached for later messages. If that fetch fails,
                // the method returns without notifying.
                if (userInfo == null) {
                    PostGetUserDetailLoader userLoader = new PostGetUserDetailLoader(mSelf, createdId);
                    PostResult res = userLoader.loadInBackground();
                    if (!res.isResultOK()) {
                        return;
                    }
                    userInfo =
                            new Gson().fromJson(res.getResult(), GetUserDetailResponse.class).getUser();
                    dataBaseHelper.insert(UserInfo.class, userInfo);
                }

                //Vibration mode
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();
                //notification set
                int notification = sharedPreferences.getInt("notification", 0);
                // Vibration stays on when the ringer is silent or the notification setting is
                // non-zero. Only a non-silent ringer with setting 0 makes it depend on the
                // comment's recipients.
                boolean isVibration = true;
                //ringer not silent and notification setting 0: vibrate only when the comment is addressed to me or all
                if (ringerMode != AudioManager.RINGER_MODE_SILENT && notification == 0) {
                    isVibration = false;
                    PostGetCommentDetailLoader commentLoader =
                            new PostGetCommentDetailLoader(mSelf, talkId, commentId);
                    PostResult commentResult = commentLoader.loadInBackground();
                    // A failed fetch or a literal "false" result leaves isVibration false, so the
                    // notification then makes no vibration of its own.
                    if (commentResult.isResultOK(mSelf) && !"false".equals(commentResult.getResult())) {
                        GetCommentDetailResponse getCommentDetailResponse =
                                new Gson().fromJson(commentResult.getResult(), GetCommentDetailResponse.class);
                        List<String> toUserIds = getCommentDetailResponse.getComment().getTo_user_ids();
                        if (toUserIds != null) {
                            // Own id comes from preferences. With to_user_ids ["u5","ALL"], the
                            // second entry matches and the loop stops with vibration on.
                            String myId = sharedPreferences.getString("userId", "");
                            for (String userId : toUserIds) {
                                if ("ALL".equals(userId) || myId.equals(userId)) {
                                    isVibration = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                //CommentListActivity.talkId, compared to dont show notification
                if (!talkId.equals(CommentListActivity.talkId)) {

                    //notification
                    //building: ReplyAction Button (mainNotification)
                    Intent replyIntent = new Intent(this, ReplyIntentReceiver.class).setAction(talkId);
                    PendingIntent replyPendingIntent = PendingIntent.getBroadcast(this, 1, replyIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    //building: Choices reply input
                    String choicesLabel = getString(R.string.reply_choices_input);
                    // Choices are the saved reply phrases and free-form input is off, so only
                    // listed phrases can be picked. Both remote inputs use the key
                    // "extra_voice_reply", so the receiver reads one key for either action.
                    RemoteInput choicesRemoteInput = new RemoteInput.Builder("extra_voice_reply")
                            .setLabel(choicesLabel)
                            .setChoices(JSON.parseObject(
                                    sharedPreferences.getString("reply_message_list","[]"),
                                    new TypeReference<String[]>(){}))
                            .setAllowFreeFormInput(false)
                            .build();

                    //building: Choices input  Action
                    NotificationCompat.Action choicesReplyAction
                            = new NotificationCompat.Action.Builder(R.drawable.ic_launcher,
                            getString(R.string.reply_choices_input), replyPendingIntent)
                            .addRemoteInput(choicesRemoteInput)
                            .build();

                    //building: Voice input
                    String voiceLabel = getString(R.string.reply_voice_input);
                    RemoteInput voiceRemoteInput = new RemoteInput.Builder("extra_voice_reply")
                            .setLabel(voiceLabel)
                            .setAllowFreeFormInput(true)
                            .build();

                    NotificationCompat.Action voiceReplyAction =
                            new NotificationCompat.Action.Builder(R.drawable.ic_launcher,
                                    getString(R.string.reply_voice_input), replyPendingIntent)
                                    .addRemoteInput(voiceRemoteInput)
                                    .build();

                    // The reply actions are attached only through the wearable extender, so they
                    // appear on a watch, not on the phone notification.
                    NotificationCompat.WearableExtender wearableExtender
                            = new NotificationCompat.WearableExtender()
                            .addAction(choicesReplyAction)
                            .addAction(voiceReplyAction);

                    // Group and official talks get the talk name appended. One-to-one talks, or
                    // talks not yet stored locally, show only "BizChat ".
                    String notifyTitle = "BizChat ";
                    TalkInfo talkInfo = dataBaseHelper.selectById(TalkInfo.class, talkId);
                    if (talkInfo != null && !"one_to_one".equals(talkInfo.getType())) {
                        notifyTitle += talkInfo.getName();
                    }
                    // A creator named A who wrote "hello" gives the text "A:hello".
                    if (userInfo != null) {
                        comment = userInfo.getName() + ":" + comment;
                    }

                    NotificationCompat.Builder mBuilder
                            = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.notifition)
                            .setColor(Color.GREEN)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notifition))
                            .setContentTitle(notifyTitle)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(comment))
                            .setContentText(comment)
                            .setDefaults(20)
                            .extend(wearableExtender);
                    // Pattern of 0 ms delay then 500 ms vibration, added only when the check above
                    // allowed it.
                    if(isVibration){
                        //vibrat normal
                        mBuilder.setVibrate(new long[]{0, 500});
                    }

                    Intent mIntent = new Intent(this, CommentListActivity.class);
                    mIntent.putExtra("talkId", talkId);
                    mIntent.putExtra("from", "notification");
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 0 and FLAG_UPDATE_CURRENT with intents differing only in extras
                    // mean one shared PendingIntent. A newer notification's talkId replaces the
                    // older one's.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(contentIntent);

                    // A fixed id makes each comment notification replace the previous one. The
                    // talk it belongs to is recorded under "notification_id_fcm".
                    int mNotificationId = 1;
                    sharedPreferences.edit().putString("notification_id_fcm", talkId).apply();

                    NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(mSelf);

                    Notification builtNotification = mBuilder.build();
                    mNotifyMgr.notify(mNotificationId, builtNotification);


                    // The pushed talk id is recorded only when base info is loaded in memory.
                    if (BizchatApplication.getBaseInfo(mSelf) != null) {
                        BizchatApplication.getBaseInfo(mSelf).setPushTalkId(talkId);
                    }

                }
            } else if ("tk".equals(bizchatMsg[0])) {
                // Read before fetching so this device's per-talk state can be copied onto the
                // fresh server copy.
                final TalkInfo localTalkInfo =
                        dataBaseHelper.selectById(TalkInfo.class, bizchatMsg[1]);
                PostGetTalkDetailLoader talkDetailLoader = new PostGetTalkDetailLoader(mSelf, bizchatMsg[1]);
                PostResult result = talkDetailLoader.loadInBackground();

                if (result.isResultOK(mSelf)) {

                    //save to db
                    final TalkInfo talkInfo =
                            new Gson().fromJson(result.getResult(), GetTalkDetailResponse.class).getTalk();

                    //get TalkImg
                    PostGetTalkImgLoader talkImgLoader =
                            new PostGetTalkImgLoader(mSelf, talkInfo.getId());
                    // The talk image is written to a private file named by the talk id, replacing
                    // any earlier one.
                    FileUtils.fileOverWritePrivate(mSelf, talkInfo.getId(), talkImgLoader.loadInBackground());

                    //get member
                    PostGetMemberListLoader memberListLoader =
                            new PostGetMemberListLoader(mSelf, talkInfo.getId());
                    PostResult memberResult = memberListLoader.loadInBackground();
                    List<String> ids = new ArrayList<String>();
                    // When the member call fails or returns "false", no users are cached and ids
                    // stays empty, so the talk is saved with a member list built from an empty
                    // list.
                    if(!memberResult.isResultOK(mSelf) || "false".equals(memberResult.getResult())){
                    }else{
                        Type type = new TypeToken<List<GetMemberListResponse>>(){}.getType();
                        List<GetMemberListResponse> memberListResponses = new Gson().fromJson(memberResult.getResult(), type);
                        BaseInfo baseInfo = BizchatApplication.getBaseInfo(mSelf);
                        List<UserInfo> infoList = new ArrayList<>();
                        for(GetMemberListResponse memberListResponse : memberListResponses){
                            final UserInfo user = memberListResponse.getUser();
                            // The current user is left out, so the stored member list holds only
                            // the other members. That is why a one-to-one talk's list is a single
                            // id.
                            if(!baseInfo.getUserId().equals(user.getId())){
                                ids.add(memberListResponse.getUser().getId());
                            }
                            // Users already stored are skipped. New ones are collected for a
                            // single batch insert, and their images are fetched on separate
                            // threads that are not waited for.
                            if(dataBaseHelper.selectById(UserInfo.class, user.getId())!=null){
                            }else{
                                infoList.add(user);
                                // An image download starts only when the user has file info and no
                                // rounded image is already cached under their id.
                                if(user.getFile_info()!=null &&
                                        Utils.readRoundedImage(mSelf, user.getId())==null){
                                    Thread thread = new Thread(new Runnable(){
                                        @Override
                                        public void run() {
                                            PostGetUserImgLoader userImgLoader =
                                                    new PostGetUserImgLoader(mSelf, user.getId());
                                            FileUtils.fileSavePrivate(mSelf, user.getId(), userImgLoader.loadInBackground());
                                        }
                                    });
                                    thread.start();
                                }
                            }
                        }
                        if(infoList.size()>0){
                            dataBaseHelper.insert(UserInfo.class, infoList);
                        }
                    }
                    talkInfo.setMemberList(Utils.listToString(ids));
                    //insert talk to DB
                    //set visible
                    talkInfo.setVisible(1);
                    // A talk new to this device starts unopened. An existing one keeps its read
                    // marker, opened state and saved draft with its recipient, and its old row is
                    // deleted by id so only one row per talk remains after the insert.
                    if (localTalkInfo == null) {
                        talkInfo.setOpened(0);
                    } else {
                        talkInfo.setTalk_user_read(localTalkInfo.getTalk_user_read());
                        talkInfo.setOpened(localTalkInfo.getOpened());
                        talkInfo.setSaved_comment(localTalkInfo.getSaved_comment());
                        talkInfo.setSaved_to_user_id(localTalkInfo.getSaved_to_user_id());
                        //TODO: deleteInsert
                        dataBaseHelper.delete(TalkInfo.class, "id=?", new String[]{talkInfo.getId()});
                    }
                    dataBaseHelper.insert(TalkInfo.class, talkInfo);
                    Intent i =
                            new Intent("update_talk_list");
                    i.putExtra("talkId", talkInfo.getId());
                    mSelf.sendBroadcast(i);
                }
            } else if ("st".equals(bizchatMsg[0])) {
                // Carries no data; receivers of "bizchat.update_setting" refetch settings
                // themselves.
                sendBroadcast(new Intent("bizchat.update_setting"));
            }
        }
    }
}
