/*
 * Reacts to Wearable messages on the GET_TALK_LIST path by parsing the byte payload as JSON into
 * MainInfo, and ignores other paths. On success it writes each non-null picMap entry to an
 * app-private file named by its key. It then starts TalkListActivity with the talk and message
 * list strings as extras. When the success flag is false it broadcasts the system-notification
 * action.
 */
package jp.co.quarorex.sppmbizapps.bizchat.service;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.activity.TalkListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.MainInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

/**
 * モバイルからの通信受信
 */
public class ReceiveListenerService extends WearableListenerService {
    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        if (Constant.TASK_TYPE.GET_TALK_LIST.equals(messageEvent.getPath())){

            // fastjson parses the byte array directly, so the payload must be JSON whose fields
            // match MainInfo's properties.
            MainInfo mainInfo = JSON.parseObject(messageEvent.getData(), MainInfo.class);

            if (mainInfo.isSuccess()){
                Map<String, String> talkIconPicMap = mainInfo.getPicMap();

                for (String key: talkIconPicMap.keySet())  {
                    String base64str = talkIconPicMap.get(key);
                    if (base64str != null) {

                        // getFileStreamPath resolves the key inside the app's private files
                        // directory, so a key sent again replaces the earlier image file.
                        File imageFile = getFileStreamPath(key);
                        if (imageFile.exists()){
                            imageFile.delete();
                        }

                        FileOutputStream fos = null;
                        try {
                            try {
                                fos = new FileOutputStream(imageFile);

                                // Writes the Base64 text itself in the platform default charset;
                                // nothing is decoded here.
                                fos.write(base64str.getBytes());
                                fos.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } finally {
                            // fos stays null when the constructor throws, and close is then
                            // skipped.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                Intent intent = new Intent(this, TalkListActivity.class);
                intent.putExtra(Constant.EXTRA_KEY.TALK_LIST, mainInfo.getTalkInfoList());
                intent.putExtra(Constant.EXTRA_KEY.MESSAGE_LIST, mainInfo.getMessageList());
                // A Service has no activity task of its own, so NEW_TASK is needed to start an
                // activity from here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }else {
                // TODO : error handling
                sendBroadcast(new Intent(Constant.BROADCAST_RECEIVER_KEY.SYSTEM_NOTIFICATION));
            }

        }
    }
}
