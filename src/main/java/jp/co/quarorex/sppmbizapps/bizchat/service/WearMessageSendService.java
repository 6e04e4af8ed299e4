/*
 * Sends a chat message received as a JSON MessageInfo in the "message_info" extra. Before sending,
 * a placeholder comment with SENDING status is inserted into the DB and comment_list_update is
 * broadcast with the talkId so the view can show it. A background thread posts the text; on
 * success the placeholder row, found by the row id the insert returned, is overwritten with the
 * server's comment and the update is broadcast again. On failure the error handler runs instead.
 * Each send stops the service by its own start id.
 */
package jp.co.quarorex.sppmbizapps.bizchat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Date;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostSendCommentLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.SendCommentResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.wear.MessageInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

/**
 * Sending messages
 */
public class WearMessageSendService extends Service {

    // DB processing
    private DateBaseHelper dataBaseHelper;

    /*************************************************************************************************************
     * General(Service)
     ************************************************************************************************************/

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // DB processing
        dataBaseHelper = Utils.openDataBaseHelper(this, "on".equals(BizchatApplication.getBaseInfo(this).getFlgEncryption()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null or empty payload ends the service with no DB write.
        if (intent == null) {
            stopSelf();
        } else {
            String json = intent.getStringExtra("message_info");
            if (TextUtils.isEmpty(json)) {
                stopSelf();
            } else {
                Gson gson = new Gson();
                // talkId and message text both come from the parsed payload.
                final MessageInfo messageInfo = gson.fromJson(json, MessageInfo.class);
                final String talkId = messageInfo.getTalkId();
                // Register a temporary comment in the DB while sending.
                CommentInfo commentInfo = new CommentInfo();
                commentInfo.setTalk_id(talkId);
                commentInfo.setComment(messageInfo.getMessage());
                commentInfo.setCreated_id(BizchatApplication.getBaseInfo(this).getUserId());
                commentInfo.setComment_ts(Utils.getFormatDate(new Date()));
                commentInfo.setStatus(Constant.CommentStatus.SENDING.code());
                // The placeholder has no server comment id; the returned local row id is what
                // later identifies it for replacement.
                final long tmpCommentId = dataBaseHelper.insert(CommentInfo.class, commentInfo);
                // The same intent, carrying talkId, is reused for the post-send broadcast.
                final Intent comUpdateIntent = new Intent("comment_list_update");
                comUpdateIntent.putExtra("talkId", talkId);
                sendBroadcast(comUpdateIntent);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Send a text message
                        final PostSendCommentLoader loader = new PostSendCommentLoader(WearMessageSendService.this, talkId, messageInfo.getMessage(), null, null, null);
                        PostResult result = loader.loadInBackground();
                        // Processing of the response results
                        if (!result.isResultOK(WearMessageSendService.this)) {
                            ResultUtils.resultInvalidErrorProcess(WearMessageSendService.this, result);
                        } else {
                            Gson gson = new Gson();
                            SendCommentResponse sendCommentResponse = gson.fromJson(result.getResult(), SendCommentResponse.class);
                            // Get the comments of the response to register DB
                            CommentInfo commentInfo = sendCommentResponse.getComment();
                            // If the response holds no comment the placeholder stays as inserted,
                            // but the view update is still broadcast.
                            if (commentInfo != null) {
                                commentInfo.setTalk_id(talkId);
                                // Update the DB's comments
                                dataBaseHelper.updateBy_Id(CommentInfo.class, commentInfo, tmpCommentId + "");
                            }
                            // view update(comment)
                            sendBroadcast(comUpdateIntent);
                        }
                        // This send is done; the service stops once every start's send is.
                        stopSelf(startId);
                    }
                }).start();
                // Returns the base Service result, a sticky mode, so a restart can deliver a null
                // intent, which the check above handles.
                return super.onStartCommand(intent, flags, startId);
            }
        }
        // Reached only on the stop paths, so the system does not restart the service for them.
        return START_NOT_STICKY;
    }
}
