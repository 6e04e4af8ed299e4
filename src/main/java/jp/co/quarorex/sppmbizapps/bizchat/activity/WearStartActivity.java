package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.Activity;
import android.os.Bundle;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;
import jp.co.quarorex.sppmbizapps.bizchat.utils.SendMessageUtils;

/**
 * The watch side's start: asks the phone for the talk list and closes. The phone's answer opens
 * TalkListActivity through ReceiveListenerService.
 */
public class WearStartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SendMessageUtils.sendMessage(SendMessageUtils.getGoogleApiClient(this), Constant.TASK_TYPE.GET_TALK_LIST, "", this);
        finish();
    }
}
