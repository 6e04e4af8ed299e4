/*
 * Polls the server for one talk on a Timer, syncing new comments and other users' read status into
 * the DB and notifying views by broadcast. Each start cancels the previous timer, reads talkId
 * from the intent and the polling interval in seconds from the "baseInfo" preferences, then
 * schedules a repeating task. Each tick starts a thread that inserts comments newer than the DB's
 * latest, downloading image, sound or movie attachments. On the timer thread it then loads this
 * user's own comments for the talk; if there are any, a second thread marks them read per other
 * user and stores each user's last read time as JSON in the cached talkInfo. onDestroy clears that
 * cache and cancels the timer.
 */
package jp.co.quarorex.sppmbizapps.bizchat.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.BaseInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.FileInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkUser;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetCmtFileLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetCommentListLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetReadListLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetCommentListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetReadListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.FileUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.LogUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

/**
 * Periodically synchronizes the comments and the read status of a talk.
 */
public class SyncCommentService extends Service {

    /**
     * Context captured for the anonymous TimerTask and Runnable classes, where "this" is not the
     * service.
     */
    private Context mSelf = this;

    /**
     * One timer per service; onStartCommand replaces it and onDestroy cancels it.
     */
    private Timer mBackGroundTimer;
    private DateBaseHelper dataBaseHelper;
    /**
     * Talk row cached across ticks; loaded lazily by the read sync and cleared in onDestroy.
     */
    private TalkInfo talkInfo;
    /**
     * File types whose comment attachments are downloaded into private storage; other types are
     * not fetched.
     */
    private String[] mediaFile = {"image", "sound", "movie"};

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start replaces the running sync, whose timer would otherwise poll on unseen.
        if (mBackGroundTimer != null) {
            mBackGroundTimer.cancel();
        }
        // Created before the intent check, so the null-intent path also leaves a fresh,
        // unscheduled timer.
        mBackGroundTimer = new Timer();
        // A null intent arrives when the system restarts this sticky service; with no talkId there
        // is nothing to poll.
        if (intent == null) {
            stopSelf();
        } else {
            final String talkId = intent.getStringExtra("talkId");
            // baseinfo's data
            BaseInfo baseInfo = BizchatApplication.getBaseInfo(mSelf);
            // Without base info no task is scheduled and the service stays started but idle.
            if (baseInfo != null) {
                final String myId = baseInfo.getUserId();
                // polling is stored as a string, for example "5", turned into milliseconds at
                // scheduling time.
                SharedPreferences sp = getSharedPreferences("baseInfo", MODE_PRIVATE);

                // sync spacing(sec)
                String polling = sp.getString("polling", "5");
                // DB processing open
                dataBaseHelper = Utils.openDataBaseHelper(mSelf, "on".equals(baseInfo.getFlgEncryption()));
                // First run is immediate (new Date()), then repeats every polling * 1000 ms, e.g.
                // "5" gives 5000 ms; a non-numeric value makes Integer.parseInt throw before
                // scheduling.
                mBackGroundTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Comment sync
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The comment list is fetched and processed on its own thread, so
                                // a slow request does not delay the read sync queued on the timer
                                // thread.
                                PostGetCommentListLoader getCommentListLoader = new PostGetCommentListLoader(mSelf, talkId, null, null, null);
                                PostResult result = getCommentListLoader.loadInBackground();
                                // A literal "false" result means the server has no comments, so it
                                // is not parsed.
                                if (result.isResultOK(mSelf)
                                        && !"false".equals(result.getResult())) {
                                    Type type = new TypeToken<List<GetCommentListResponse>>() {}.getType();
                                    Gson gson = new GsonBuilder().serializeNulls().create();
                                    List<GetCommentListResponse> webCommentList = gson.fromJson(result.getResult(), type);
                                    if (webCommentList.size() > 0) {

                                        long start = System.currentTimeMillis();
                                        List<CommentInfo> insertValue = new ArrayList<>();
                                        // db latest comments
                                        CommentInfo dbLatestCommentInfo = dataBaseHelper.selectLatestCommentInfoByTalkId(talkId);
                                        // New comments are found by comparing with the newest
                                        // stored comment; if the DB has none for this talk,
                                        // nothing from this response is inserted.
                                        if (null != dbLatestCommentInfo) {
                                            for (GetCommentListResponse response : webCommentList) {
                                                CommentInfo webCommentInfo = response.getComment();
                                                // Comments whose timestamp is later than the DB's
                                                // latest are new.
                                                if(dbLatestCommentInfo.isEarlierCommentTs(webCommentInfo)){
                                                    // web side comments are later.
                                                    webCommentInfo.setTalk_id(talkId);
                                                    insertValue.add(webCommentInfo);
                                                    // synchronize media files.
                                                    FileInfo fileInfo = webCommentInfo.getFile_info();
                                                    // Media download is skipped when a file with the
                                                    // attachment's name already exists in private files.
                                                    if(fileInfo != null && Arrays.asList(mediaFile).indexOf(fileInfo.getType()) != -1){
                                                        File file = getFileStreamPath(webCommentInfo.getFile_info().getName());
                                                        if(!file.exists()){
                                                            PostGetCmtFileLoader getCmtFileLoader = new PostGetCmtFileLoader(mSelf, talkId, webCommentInfo.getId(), null);
                                                            FileUtils.fileSavePrivateDecode(mSelf, fileInfo.getName(),getCmtFileLoader.loadInBackground());
                                                        }
                                                    }
                                                }else if(dbLatestCommentInfo.getComment_ts().equals(webCommentInfo.getComment_ts())
                                                        && !dbLatestCommentInfo.getId().equals(webCommentInfo.getId())
                                                        && dataBaseHelper.selectById(CommentInfo.class, webCommentInfo.getId()) == null){
                                                    // the time of the web and the latest comment of db is the same
                                                    webCommentInfo.setTalk_id(talkId);
                                                    insertValue.add(webCommentInfo);
                                                    // synchronize media files.
                                                    FileInfo fileInfo = webCommentInfo.getFile_info();
                                                    if(fileInfo != null && Arrays.asList(mediaFile).indexOf(fileInfo.getType()) != -1){
                                                        // In this branch the attachment is downloaded
                                                        // without checking for an existing file.
                                                        PostGetCmtFileLoader getCmtFileLoader = new PostGetCmtFileLoader(mSelf, talkId, webCommentInfo.getId(), null);
                                                        FileUtils.fileSavePrivateDecode(mSelf, fileInfo.getName(),getCmtFileLoader.loadInBackground());
                                                    }
                                                }

                                            }
                                            // Update DB
                                            if (insertValue.size() > 0) {
                                                // One batch insert and one broadcast per tick, and
                                                // only when something was new.
                                                dataBaseHelper.insert(CommentInfo.class, insertValue);
                                                // view update
                                                sendBroadcast(new Intent("comment_list_update"));
                                            }
                                            long end = System.currentTimeMillis();
                                            // Logs received count, inserted count and elapsed
                                            // milliseconds.
                                            LogUtils.i("time", "SyncCommentService - Comment : " + webCommentList.size() + ":" + insertValue.size() + "：" + (end - start));
                                        }
                                    }
                                }
                            }
                        }).start();
                        // Read list Sync
                        // The current following read status
                        final List<CommentInfo> commentInfoList = dataBaseHelper.select(CommentInfo.class, null,
                                "talk_id=? AND created_id=?",
                                new String[]{talkId, myId},
                                null, null, "comment_ts ASC");

                        // Only the user's own comments carry read marks; they are sorted by
                        // comment_ts ascending so the loop below can stop at the first one past a
                        // reader's read time.
                        if (commentInfoList.size() > 0) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    PostGetReadListLoader loader = new PostGetReadListLoader(mSelf, talkId);
                                    PostResult result = loader.loadInBackground();
                                    // Processing of the response results
                                    if (result.isResultOK(mSelf)) {
                                        long start = System.currentTimeMillis();
                                        // Loaded once and reused on later ticks; if the talk row
                                        // is missing this tick ends without updates.
                                        if (talkInfo == null) {
                                            talkInfo = dataBaseHelper.selectById(TalkInfo.class, talkId);
                                            if (talkInfo == null) {
                                                return;
                                            }
                                        }
                                        boolean needupdate = false;
                                        Map<String, String> userRead = new HashMap<>();
                                        // talk_user_read is a JSON object mapping user id to last
                                        // known read time, parsed here with fastjson and written
                                        // back with Gson.
                                        if (talkInfo.getTalk_user_read() != null && !"".equals(talkInfo.getTalk_user_read())) {
                                            userRead = JSON.parseObject(talkInfo.getTalk_user_read(), new TypeReference<Map<String, String>>() {
                                            });
                                        }

                                        Type type = new TypeToken<List<GetReadListResponse>>() {
                                        }.getType();

                                        Gson gson = new Gson();
                                        List<GetReadListResponse> talkUserList = gson.fromJson(result.getResult(), type);
                                        // comparision with the read time of the comments following DB
                                        for (GetReadListResponse talkUserInfo : talkUserList) {
                                            TalkUser talkUser = talkUserInfo.getTalkUser();
                                            // Exclude self-reading status
                                            if (!myId.equals(talkUser.getUser_id())) {
                                                // A user is processed when the server gives a read
                                                // time and either none is stored yet or
                                                // Utils.earlier(server time, stored time) is false.
                                                if (talkUser.getRead_ts() != null
                                                        && (userRead.get(talkUser.getUser_id()) == null
                                                            || !Utils.earlier(talkUser.getRead_ts(), userRead.get(talkUser.getUser_id())))
                                                        ) {
                                                    // Walks the ascending list and marks each comment
                                                    // read until reaching the first whose timestamp
                                                    // neither equals the reader's read time nor is
                                                    // earlier by Utils.earlier.
                                                    for (CommentInfo cmt : commentInfoList) {
                                                        if (!cmt.getComment_ts().equals(talkUser.getRead_ts())
                                                                && !Utils.earlier(cmt.getComment_ts(), talkUser.getRead_ts())) {
                                                            LogUtils.i("ReadListAdd_EndPoint", "コメント：" + cmt.getComment() + "、コメント日時：" + cmt.getComment_ts() + "ユーザ日時：" + talkUser.getRead_ts());
                                                            break;
                                                        }
                                                        // The DB row is rewritten only when addRead_id_list
                                                        // reports true.
                                                        if (cmt.addRead_id_list(talkUser.getUser_id())){
                                                            dataBaseHelper.updateById(CommentInfo.class, cmt, cmt.getId());
                                                        }
                                                    }
                                                    // Remembers the newest read time per user so the
                                                    // same user is not reprocessed on the next tick
                                                    // unless the condition above holds again.
                                                    userRead.put(talkUser.getUser_id(), talkUser.getRead_ts());
                                                    needupdate = true;
                                                }
                                            }
                                        }

                                        if(needupdate) {
                                            if(talkInfo == null){
                                                talkInfo = dataBaseHelper.selectById(TalkInfo.class, talkId);
                                            }
                                            try {
                                                talkInfo.setTalk_user_read(gson.toJson(userRead));
                                                // A read update also sets the talk visible.
                                                talkInfo.setVisible(1);
                                                dataBaseHelper.updateById(TalkInfo.class, talkInfo, talkInfo.getId());
                                                // view update
                                                sendBroadcast(new Intent("read_list_update"));
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        long end = System.currentTimeMillis();
                                        // Logs read list size, own comment count and elapsed
                                        // milliseconds.
                                        LogUtils.i("time", "SyncCommentService - Read : " + talkUserList.size() + ":" + commentInfoList.size() + "：" + (end - start));
                                    }
                                }
                            }).start();
                        }
                    }
                }, new Date(), Integer.parseInt(polling) * 1000);
            }
        }
        // Sticky, so a restart arrives with a null intent, which the branch above stops.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the cached talk row so the next service instance loads it fresh.
        talkInfo = null;
        if (mBackGroundTimer != null){
            // Stops further ticks; threads already started by a tick still run to completion.
            mBackGroundTimer.cancel();
        }
    }
}
