/*
 * Answers requests from a paired wearable. A "/reply" message carries a talk id and text, which is
 * saved to the local database as a comment in sending state. A "comment_list_update" broadcast
 * lets open screens show it at once, and a background thread then posts it to the server; on
 * success the thread overwrites the placeholder row with the server's copy and broadcasts again. A
 * "/get_talk_list" message is answered on the same path with MainInfo JSON. It holds the visible
 * talks newest first, the stored reply phrases and a map of images keyed by talk or member id, or
 * only success false when no base info is loaded.
 */
package jp.co.quarorex.sppmbizapps.bizchat.service;

import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostSendCommentLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.SendCommentResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.wear.MainInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.wear.MessageInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.wear.TalkInfoWear;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.GoogleApiUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ImageUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

public class BizChatWearableListenerService extends WearableListenerService{

    /**
     * Keeps a reference to the service so the anonymous Runnable below can pass it as a Context
     * without qualifying this.
     */
    private BizChatWearableListenerService mSelf = this;
    private DateBaseHelper dataBaseHelper;

    @Override
    public void onMessageReceived(MessageEvent messageEvent){

        SharedPreferences sharedPreferences = getSharedPreferences("baseInfo", MODE_PRIVATE);
        // Reopened on every message, with encryption when the base info flag equals "on", so each
        // branch works on a helper matching the current setting.
        dataBaseHelper =
                Utils.openDataBaseHelper(mSelf,
                        "on".equals(BizchatApplication.getBaseInfo(mSelf).getFlgEncryption()));
        if ("/reply".equals(messageEvent.getPath())) {
            // The payload bytes are fastjson-parsed into a MessageInfo holding the target talk id
            // and the reply text.
            final MessageInfo messageInfo = JSON.parseObject(messageEvent.getData(), MessageInfo.class);
            final String talkId = messageInfo.getTalkId();

            //save comment to local DB
            final CommentInfo commentInfo = new CommentInfo();
            commentInfo.setTalk_id(talkId);
            commentInfo.setComment(messageInfo.getMessage());
            commentInfo.setCreated_id(BizchatApplication.getBaseInfo(mSelf).getUserId());
            commentInfo.setComment_ts(Utils.getFormatDate(new Date()));
            commentInfo.setStatus(Constant.CommentStatus.SENDING.code());
            // The returned row id is kept so the background thread can later update this exact
            // placeholder row instead of adding a second copy of the comment.
            final long tmpCommentId = dataBaseHelper.insert(CommentInfo.class, commentInfo);
            final Intent intent =
                    new Intent("comment_list_update");
            intent.putExtra("talkId", talkId);
            // Sent before the network call so the comment list shows the pending comment
            // immediately; the same intent is sent again after a successful post.
            sendBroadcast(intent);

            // loadInBackground is called directly and runs the request on the calling thread, so
            // it is wrapped in a new thread.
            Thread thread = new Thread(new Runnable(){
                @Override
                public void run(){

                    PostSendCommentLoader loader = new PostSendCommentLoader(mSelf, talkId,
                            messageInfo.getMessage(), null, null, null);
                    PostResult commentResult = loader.loadInBackground();
                    // On failure only the error handling runs: the row keeps its SENDING status
                    // and no second broadcast is sent.
                    if (!commentResult.isResultOK(mSelf)) {
                        ResultUtils.resultInvalidErrorProcess(mSelf, commentResult);
                    } else {
                        SendCommentResponse sendCommentResponse = new Gson().fromJson(commentResult.getResult(), SendCommentResponse.class);
                        CommentInfo sentCommentInfo = sendCommentResponse.getComment();
                        if(sentCommentInfo!=null){
                            // The talk id from the request is set on the server copy before it
                            // replaces the row whose id is tmpCommentId.
                            sentCommentInfo.setTalk_id(talkId);
                            dataBaseHelper.updateBy_Id(CommentInfo.class, sentCommentInfo, tmpCommentId+"");
                        }
                        // Sent whenever the post succeeds, even if the response carried no comment
                        // and the row was left unchanged.
                        sendBroadcast(intent);
                    }
                }
            });
            thread.start();
        } else if("/get_talk_list".equals(messageEvent.getPath())){

            // The answer goes back on the same "/get_talk_list" path, for both the failure and
            // success cases.
            GoogleApiClient mGoogleApiClient = GoogleApiUtils.getGoogleApiClient(this);
            if(BizchatApplication.getBaseInfo(mSelf)==null){
                MainInfo mainInfo = new MainInfo();
                mainInfo.setSuccess(false);
                GoogleApiUtils.sendMessage(mGoogleApiClient, "/get_talk_list", JSON.toJSONString(mainInfo));
                return;
            }

            // Only rows with visible above zero are read, ordered by latest_comment_created so the
            // newest talk comes first.
            List<TalkInfo> talkInfoList =
                    dataBaseHelper.select(TalkInfo.class,
                            null, "visible > 0",
                            null, "id", null, "latest_comment_created DESC");

            List<TalkInfoWear> talkInfoWearList = new ArrayList<>();
            // Shared across all talks in the loop, so an image for a member who appears in several
            // talks is stored once under that member's id.
            Map<String, String> picMap = new HashMap<>();

            for(TalkInfo talkInfo : talkInfoList){
                TalkInfoWear talkInfoWear = new TalkInfoWear();
                talkInfoWear.setTalkId(talkInfo.getId());
                talkInfoWear.setTalkName(talkInfo.getName());
                talkInfoWear.setTalkType(talkInfo.getType());
                String file;
                // Official talks use the image saved under the talk's own id and send no member
                // list.
                if("talk_official".equals(talkInfo.getType())){
                    file = ImageUtils.readImageFile(this, talkInfo.getId());
                    if(file!=null){
                        picMap.put(talkInfo.getId(), file);
                    }
                }else if("one_to_one".equals(talkInfo.getType())){
                    // A one-to-one talk's member list holds one id, the other member, which is
                    // used directly as the image key. The file is read each time, but only the
                    // first non-null result for that id is kept.
                    String memberId = talkInfo.getMemberList();
                    file = ImageUtils.readImageFile(this, memberId);
                    if(picMap.get(memberId)==null && file!=null){
                        picMap.put(memberId, file);
                    }
                    talkInfoWear.setMemberList(memberId);
                }else{
                    // Group talks split the comma list; for "u1,u2" both ids are looked up. A null
                    // image is still stored, so get returns null again and the next talk rereads
                    // that member.
                    String[] memberList = talkInfo.getMemberList().split(",");
                    for(String memberId : memberList){
                        if(picMap.get(memberId)==null){
                            file = ImageUtils.readImageFile(this, memberId);
                            picMap.put(memberId, file);
                        }
                    }
                    talkInfoWear.setMemberList(talkInfo.getMemberList());
                }
                talkInfoWearList.add(talkInfoWear);
            }
            MainInfo mainInfo = new MainInfo();
            // The talk list is serialized to a JSON string inside MainInfo, so the wearable has to
            // parse it a second time after decoding MainInfo.
            mainInfo.setTalkInfoList(JSON.toJSONString(talkInfoWearList));
            // The reply phrases are stored as a JSON array string, defaulting to "[]" when none
            // are saved.
            mainInfo.setMessageList(sharedPreferences.getString("reply_message_list", "[]"));
            mainInfo.setPicMap(picMap);
            mainInfo.setSuccess(true);
            GoogleApiUtils.sendMessage(mGoogleApiClient, "/get_talk_list", JSON.toJSONString(mainInfo));
        }
    }
}
