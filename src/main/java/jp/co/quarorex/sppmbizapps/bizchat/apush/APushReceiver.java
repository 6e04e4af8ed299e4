/*
 * Handles broadcasts from an external push agent, choosing the work by the intent action. A
 * registration result either broadcasts a failure or sends the client ID and URL to the server on
 * a new thread. A received message is parsed on a worker thread kept alive by goAsync. Its bizchat
 * payload is a comma-separated record whose first field selects one of three cases: a comment
 * notification ("cm"), a talk refresh from the server into the local database ("tk"), or a
 * settings broadcast ("st"). Local state comes from the "baseInfo" preferences, the in-memory
 * BaseInfo and the database opened according to the encryption flag.
 */
package jp.co.quarorex.sppmbizapps.bizchat.apush;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.android.gms.common.api.GoogleApiClient;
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
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostSetApushLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetCommentDetailResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetMemberListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetTalkDetailResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetUserDetailResponse;
import jp.co.quarorex.sppmbizapps.bizchat.receiver.ReplyIntentReceiver;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.FileUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.GoogleApiUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

/**
 * APush Receiver
 */
public class APushReceiver extends BroadcastReceiver {

    private static final String TAG = APushReceiver.class.getSimpleName();

    /**
     * Registration Action
     */
    private static final String ACTION_REGISTRATION = "quarorex.APush.Agent.intent.REGISTRATION";

    /**
     * Receive Action
     */
    private static final String ACTION_RECEIVE = "quarorex.APush.Agent.intent.RECEIVE";

    /**
     * Connected Action
     */
    private static final String ACTION_CONNECTED = "quarorex.APush.Agent.intent.CONNECTED";

    /**
     * Key for Registration Result
     */
    private static final String KEY_EXTRA_REGIST_RESULT = "RegResult";

    /**
     * Failed in Extra Registration Result
     */
    private static final String REGIST_FAILED = "failed";

    /**
     * Key for Client ID
     */
    private static final String KEY_EXTRA_CLIENT_ID = "ClientID";

    /**
     * Key for Agent Version Name.
     */
    private static final String KEY_EXTRA_AGENT_VERSION_NAME = "AgentVersionName";

    /**
     * Key for Agent Version Code.
     */
    private static final String KEY_EXTRA_AGENT_VERSION_CODE = "AgentVersionCode";

    /**
     * Key for URL.
     */
    private static final String KEY_EXTRA_URL = "URL";

    /**
     * Key for Message
     */
    private static final String KEY_EXTRA_MESSAGE = "Message";

    private GoogleApiClient client;


    @Override
    public void onReceive(Context context, Intent intent) {
        //open GoogleApiClient
        client = GoogleApiUtils.getGoogleApiClient(context);
        // Only these three agent actions are handled; any other action falls to the default and
        // does nothing.
        switch (intent.getAction()) {
            case ACTION_REGISTRATION:
                //register
                actionRegister(context, intent);
                break;
            case ACTION_CONNECTED:
                //connect
                actionConnected(context, intent);
                break;
            case ACTION_RECEIVE:
                //receive message: its requests run off the main thread, and goAsync keeps the
                //broadcast alive until they are done
                final PendingResult pendingResult = goAsync();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        actionReceive(context, intent);
                        // finish runs after actionReceive returns. That covers the lookups it
                        // joins, but not the thread the "tk" branch starts without waiting for it.
                        pendingResult.finish();
                    }
                }).start();
                break;
            default:
                break;
        }
    }

    /** Execute Registration
     * @param context Context
     * @param intent Intent.
     */
    private void actionRegister(final Context context, Intent intent) {

        // Get Client ID from received
        final String clientId = intent.getStringExtra(KEY_EXTRA_CLIENT_ID);
        final String url = intent.getStringExtra(KEY_EXTRA_URL);
        intent.getStringExtra(KEY_EXTRA_AGENT_VERSION_NAME);
        intent.getIntExtra(KEY_EXTRA_AGENT_VERSION_CODE, 0);
        String regResult = intent.getStringExtra(KEY_EXTRA_REGIST_RESULT);

        Log.i("setApush","regResult:"+regResult+",clientId:"+clientId+",url:"+url);

        // A null or missing result does not equal "failed", so it counts as success and the
        // registration request is still sent.
        if (REGIST_FAILED.equals(regResult)) {
            // Notify Registration Failure
            context.sendBroadcast(new Intent("bizchat.apush_register_failed"));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Registration Request
                    PostSetApushLoader setApushLoader = new PostSetApushLoader(context, clientId, url);
                    // The loader is run directly on this new thread, which keeps the request off
                    // the main thread.
                    setApushLoader.loadInBackground();
                }
            }).start();

        }
    }

    private void actionConnected(Context context, Intent intent) {
        // Do Nothing.
    }

    /** Message Receive Behavior When messages are received update db and refresh listView or TalkListView
     * @param context
     * @param intent
     */
    private void actionReceive(final Context context, Intent intent) {
        //get message
        final String message = intent.getStringExtra(KEY_EXTRA_MESSAGE);
        //analysis message
        final ApushMessage apushMessage = new Gson().fromJson(message, ApushMessage.class);
        // The comment, the last field, may itself hold commas.
        final String bizchatMsg[] = apushMessage.getBizchat().split(",", 5);

        // These preferences supply the fallback encryption flag, the user ID, the notification
        // setting and the reply choices. They also receive the ID of the last notified talk.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("baseInfo", Context.MODE_PRIVATE);


        String flg_encryption = "";
        // The flag is read from the in-memory BaseInfo when it exists, and otherwise from the
        // stored preference, whose default is empty. Only the value "on" passes true to
        // openDataBaseHelper.
        if (BizchatApplication.getBaseInfo(context) !=null){
            flg_encryption = BizchatApplication.getBaseInfo(context).getFlgEncryption();
        }else {
            flg_encryption = sharedPreferences.getString("flg_encryption", "");
        }
        final DateBaseHelper dataBaseHelper =  Utils.openDataBaseHelper(context,"on".equals(flg_encryption));

        if (bizchatMsg.length > 0) {
            // A "cm" record holds, in order, the type, talk ID, author ID, comment ID and text.
            // For example, "cm,T1,U9,C3,hi, all" yields talk T1, author U9, comment C3 and the
            // text "hi, all". At least four fields are required, while the text defaults to empty.
            if ("cm".equals(bizchatMsg[0])) {

                // Update Comment
                final String talkId = bizchatMsg[1];
                final String commentId = bizchatMsg[3];
                String comment = bizchatMsg.length > 4 ? bizchatMsg[4] : "";
                final String createdId = bizchatMsg[2]; //createUserId


                // refresh talk list
                Intent updateTalkList = new Intent("update_talk_list");
                // The talk list is refreshed for every comment, before the code decides whether to
                // post a notification.
                updateTalkList.putExtra("talkId",bizchatMsg[1]);
                context.sendBroadcast(updateTalkList);

                //get UserInfo
                final UserInfo[] userInfo = {dataBaseHelper.selectById(UserInfo.class, createdId)};

                // The one-element array lets the lookup thread store the user it fetches where
                // this method can read it. An unknown author is fetched from the server and cached
                // in the database. If the request fails, the user stays null and the notification
                // shows the text without a name.
                if (userInfo[0] == null) {
                    //UserInfo does not exsit,get from server
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PostGetUserDetailLoader getUserDetailLoader = new PostGetUserDetailLoader(context, createdId);
                            PostResult getUserDetailResult = getUserDetailLoader.loadInBackground();
                            if (getUserDetailResult.isResultOK()) {
                                GetUserDetailResponse getUserDetailResponse = new Gson().fromJson(getUserDetailResult.getResult(), GetUserDetailResponse.class);
                                //comment user
                                userInfo[0] = getUserDetailResponse.getUser();
                                //insert userInfo to DB
                                dataBaseHelper.insert(UserInfo.class, userInfo[0]);
                            }
                        }
                    });
                    try {
                        thread.start();
                        // Joining makes the lookup finish before the notification is built. An
                        // interrupt only logs the exception, and the method continues with
                        // whatever user was fetched.
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                //check ringer mode
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                final int ringerMode = audioManager.getRingerMode();
                // Vibration stays on when the check below is skipped, which happens in silent mode
                // or when the "notification" preference is non-zero.
                final boolean[] isVibration = {true};

                if(ringerMode != AudioManager.RINGER_MODE_SILENT && sharedPreferences.getInt("notification",0) == 0) {
                    //check comment to user
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Once the check runs, vibration is off unless the comment is
                            // confirmed as addressed to "ALL" or to the stored user ID. A failed
                            // request, a "false" result or a null recipient list leaves it off.
                            // For example, the recipients ["U2","ALL"] turn it on.
                            isVibration[0] = false;
                            //access server
                            PostGetCommentDetailLoader getCommentDetailLoader = new PostGetCommentDetailLoader(context, talkId, commentId);
                            PostResult getCommentDetailResult = getCommentDetailLoader.loadInBackground();
                            if (getCommentDetailResult.isResultOK(context) && !"false".equals(getCommentDetailResult.getResult())) {
                                GetCommentDetailResponse getCommentDetailResponse = new Gson().fromJson(getCommentDetailResult.getResult(), GetCommentDetailResponse.class);
                                List<String> toUserList = getCommentDetailResponse.getComment().getTo_user_ids();
                                if (toUserList == null) {
                                    return;
                                } else {
                                    String userId = sharedPreferences.getString("userId", "");
                                    for (String toUserId : toUserList) {
                                        if (toUserId.equals("ALL") || toUserId.equals(userId)) {
                                            isVibration[0] = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    });
                    try {
                        thread.start();
                        // The join ensures isVibration holds the check's outcome by the time the
                        // builder reads it.
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // No notification is posted when the comment's talk equals the talk ID held in
                // CommentListActivity.talkId. The talk-list refresh above has happened either way.
                if (!talkId.equals(CommentListActivity.talkId)){

                    //notification wearable

                    /** new intent **/

                    Intent contentIntent = new Intent(context, ReplyIntentReceiver.class).setAction(talkId);
                    // Setting the talk ID as the action makes each talk's reply PendingIntent
                    // distinct, because PendingIntents are matched on action and not on extras.
                    // FLAG_UPDATE_CURRENT then reuses the one for that talk.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                    /** grt choices input **/
                    RemoteInput choicesRemoteInput = new RemoteInput.Builder("extra_voice_reply")
                            .setLabel(context.getString(R.string.reply_choices_input))
                            .setChoices(JSON.parseObject(sharedPreferences.getString("reply_message_list", "[]"), new TypeReference<String[]>(){}))
                            .setAllowFreeFormInput(false)
                            .build();
                    // Both reply inputs use the result key "extra_voice_reply", so the reply
                    // receiver reads one key whichever action was used. The fixed choices come
                    // from the JSON array stored under "reply_message_list", and its "[]" default
                    // gives no choices.
                    NotificationCompat.Action choicesReplyAction = new NotificationCompat.Action.Builder(R.drawable.ic_launcher, context.getString(R.string.reply_choices_input), pendingIntent).addRemoteInput(choicesRemoteInput).build();
                    /**
                     * grt voice input
                     */
                    RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply").setLabel(context.getString(R.string.reply_voice_input))
                            .setAllowFreeFormInput(true)
                            .build();
                    NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.ic_launcher, context.getString(R.string.reply_voice_input), pendingIntent)
                            .addRemoteInput(remoteInput)
                            .build();
                    /**
                     * add voice input to wearableExtender
                     */
                    NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                            .addAction(choicesReplyAction)
                            .addAction(replyAction);





                    // A one-to-one talk, or a talk missing from the database, keeps only this
                    // prefix; other talk types append the talk name.
                    String title = "BizChat： ";

                    TalkInfo selectTalkInfo = dataBaseHelper.selectById(TalkInfo.class, talkId);

                    //group talks show the talk name
                    if (selectTalkInfo != null && !"one_to_one".equals(selectTalkInfo.getType())) {
                        title += selectTalkInfo.getName();
                    }

                    if (userInfo[0] != null) {

                        // Prefixes the sender's name, so author "A" with the text "hi" gives
                        // "A:hi".
                        comment = userInfo[0].getName() + ":" + comment;

                    }

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.notifition)
                            .setColor(Color.GREEN)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notifition))
                            .setContentTitle(title)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(comment))
                            .setContentText(comment)
                            .setDefaults(20)
                            .extend(wearableExtender);

                    //vibration
                    if (isVibration[0]) {
                        // No delay, then a 500 ms vibration.
                        long pattern[] = {0, 500};
                        mBuilder.setVibrate(pattern);
                    }

                    // Creates an explicit intent for an Activity in your app
                    Intent mIntent = new Intent(context, CommentListActivity.class);
                    mIntent.putExtra("talkId", talkId);
                    mIntent.putExtra("from", "notification");
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's
                    // context.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // With request code 0 and FLAG_UPDATE_CURRENT, the one PendingIntent for
                    // CommentListActivity is reused, and its extras are replaced by this talk ID.
                    PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(contentPendingIntent);
                    // Sets an ID for the notification
                    int mNotificationId = 2;
                    //save apush action
                    sharedPreferences.edit().putString("notification_id_a_push", talkId).apply();
                    // Gets an instance of the NotificationManager service
                    NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(context);
                    // Builds the notification and issues it.
                    Notification notification = mBuilder.build();

                    // The notification ID is fixed at 2, so each new comment notification replaces
                    // the previous one instead of stacking.
                    mNotifyMgr.notify(mNotificationId, notification);

                    //remember the notified talk
                    if (BizchatApplication.getBaseInfo(context) != null) {
                        // This is set only when the in-memory BaseInfo exists; the same talk ID
                        // was already saved under "notification_id_a_push".
                        BizchatApplication.getBaseInfo(context).setApushTalkId(talkId);
                    }
                }

            } else if ("tk".equals(bizchatMsg[0])) {

                // Create or update Talk

                final TalkInfo localTalkInfo = dataBaseHelper.selectById(TalkInfo.class, bizchatMsg[1]);

                // The local talk is read before the thread starts so its locally kept fields can
                // be carried over. The thread is started and not joined, so actionReceive returns
                // before the talk is stored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Access Server
                        PostGetTalkDetailLoader getTalkDetailLoader = new PostGetTalkDetailLoader
                                (context, bizchatMsg[1]);
                        PostResult getTalkDetailResult = getTalkDetailLoader.loadInBackground();


                        // If the talk-detail request fails, nothing is stored or broadcast.
                        if (getTalkDetailResult.isResultOK(context)) {

                            // get talk detail
                            GetTalkDetailResponse getTalkDetailResponse = new Gson().fromJson
                                    (getTalkDetailResult.getResult(), GetTalkDetailResponse.class);
                            TalkInfo talkInfo = getTalkDetailResponse.getTalk();

                            //get talkImage
                            PostGetTalkImgLoader imgLoader = new PostGetTalkImgLoader(context, talkInfo.getId());
                            // The talk image is fetched and written over any earlier file kept
                            // under the talk's ID.
                            PostResult getTalkImageResult = imgLoader.loadInBackground();

                            //downLoad image to the private path
                            FileUtils.fileOverWritePrivate(context, talkInfo.getId(), getTalkImageResult);


                            // get member
                            PostGetMemberListLoader memberListLoader = new PostGetMemberListLoader(context, talkInfo.getId());
                            PostResult getMemberListResult = memberListLoader.loadInBackground();
                            List<String> memberList = new ArrayList<>();
                            // A failed member request or a "false" result leaves the member list
                            // empty and inserts no users.
                            if (getMemberListResult.isResultOK(context) && !"false".equals(getMemberListResult.getResult())) {
                                Type getMemberListResponseListType = new TypeToken<List<GetMemberListResponse>>() {}.getType();
                                List<GetMemberListResponse> getMemberListResponses = new Gson().fromJson(getMemberListResult.getResult(), getMemberListResponseListType);

                                //add member to userInfo
                                BaseInfo baseInfo = BizchatApplication.getBaseInfo(context);
                                // The in-memory BaseInfo must be present here, because its user ID
                                // is compared with every member.
                                List<UserInfo> userInfos = new ArrayList<>();

                                //res member list parse and list<UserInfo>
                                for (GetMemberListResponse memberListResponse : getMemberListResponses) {
                                    final UserInfo memberInfo = memberListResponse.getUser();
                                    // The current user is left out of the stored member list.
                                    if (!baseInfo.getUserId().equals(memberInfo.getId())) {
                                        memberList.add(memberListResponse.getUser().getId());
                                    }
                                    UserInfo userData = dataBaseHelper.selectById(UserInfo.class, memberInfo.getId());
                                    // Only users missing from the database are collected and then
                                    // inserted in one batch after the loop. Each of them also has
                                    // its avatar downloaded on its own thread when it has file
                                    // info and no rounded image is stored yet.
                                    if (userData == null) {
                                        userInfos.add(memberInfo);
                                        if (memberInfo.getFile_info() != null && Utils.readRoundedImage(context, memberInfo.getId()) == null) {
                                            //down load image
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PostGetUserImgLoader imgLoader = new PostGetUserImgLoader(context, memberInfo.getId());
                                                    PostResult getUserImageResult = imgLoader.loadInBackground();

                                                    //download image
                                                    FileUtils.fileSavePrivate(context, memberInfo.getId(), getUserImageResult);
                                                }
                                            }).start();

                                        }
                                    }



                                }
                                //lack user exsit insert to user insert to db
                                if (userInfos.size() > 0) {
                                    dataBaseHelper.insert(UserInfo.class, userInfos);
                                }

                            }
                            // move member to list<String>
                            talkInfo.setMemberList(Utils.listToString(memberList));

                            //show in ui
                            talkInfo.setVisible(1);

                            // A talk new to this device starts unopened. An existing talk keeps
                            // its read state, opened flag, saved comment and saved recipient, and
                            // its old row is deleted so the insert below replaces it.
                            if (localTalkInfo == null) {
                                talkInfo.setOpened(0);
                            } else {
                                //modify localTalkInfo by judge
                                talkInfo.setTalk_user_read(localTalkInfo.getTalk_user_read());
                                talkInfo.setOpened(localTalkInfo.getOpened());
                                talkInfo.setSaved_comment(localTalkInfo.getSaved_comment());
                                talkInfo.setSaved_to_user_id(localTalkInfo.getSaved_to_user_id());

                                //Delete if a Talk exists
                                dataBaseHelper.delete(TalkInfo.class, "id=?", new String[]{talkInfo.getId()});

                            }
                            dataBaseHelper.insert(TalkInfo.class, talkInfo);

                            //refresh TalkList
                            Intent sendIntent = new Intent("update_talk_list");
                            sendIntent.putExtra("talkId", talkInfo.getId());
                            // Tells the talk list which talk changed.
                            context.sendBroadcast(sendIntent);
                        }
                    }
                }).start();
            } else if ("st".equals(bizchatMsg[0])) {

                // update setting
                context.sendBroadcast(new Intent("bizchat.update_setting"));

            }
        }
    }
}
