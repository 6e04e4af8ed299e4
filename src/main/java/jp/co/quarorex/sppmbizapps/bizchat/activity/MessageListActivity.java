/*
 * Shows a watch list of reply messages for one talk and sends the tapped one back as a reply.
 * onCreate reads the talk id and a JSON array of message strings from the launching intent, fills
 * the list and attaches the click and scroll listeners. The click handler packs the talk id and
 * the tapped text into a MessageInfo, sends it as JSON and closes the screen.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.android.gms.common.api.GoogleApiClient;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.fragment.MessageAdapter;
import jp.co.quarorex.sppmbizapps.bizchat.model.MessageInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;
import jp.co.quarorex.sppmbizapps.bizchat.utils.SendMessageUtils;

public class MessageListActivity extends Activity {
    @Bind(R.id.msg_list_title)
    TextView mHeader;

    @Bind(R.id.message_list)
    WearableListView wearableListView;

    /**
     * Alias of this activity, used by the anonymous listeners and by onPause.
     */
    private Activity mSelf;

    /**
     * Talk the reply belongs to; set in onCreate and read on every click.
     */
    private String talkId;

    public MessageListActivity() {
        mSelf = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);

        //ButterKnife init
        ButterKnife.bind(this);
        talkId = getIntent().getStringExtra(Constant.EXTRA_KEY.TALK_ID);

        // The extra must hold a JSON array of strings, for example ["OK","Later"], which gives one
        // list row per string.
        String[] messageList = JSON.parseObject(getIntent().getStringExtra(Constant.EXTRA_KEY.MESSAGE_LIST), new TypeReference<String[]>(){});

        wearableListView.setAdapter(new MessageAdapter(this, messageList));
        wearableListView.setClickListener(mClickListener);
        wearableListView.addOnScrollListener(mOnScrollListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing here means the screen never stays in the back stack once it leaves the
        // foreground.
        mSelf.finish();
    }

    private WearableListView.ClickListener mClickListener = new WearableListView.ClickListener() {
        @Override
        public void onClick(WearableListView.ViewHolder viewHolder) {
            GoogleApiClient client = SendMessageUtils.getGoogleApiClient(mSelf);
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setTalkId(talkId);
            // Casts to ItemViewHolder, so the adapter's holders must be of that type; the text
            // shown in the row is the message sent.
            messageInfo.setMessage(((MessageAdapter.ItemViewHolder)viewHolder).mItemTextView.getText().toString());

            //发送消息
            SendMessageUtils.sendMessage(client, Constant.TASK_TYPE.REPLY, JSON.toJSONString(messageInfo));

            mSelf.finish();
        }

        @Override
        public void onTopEmptyRegionClick() {
            Toast.makeText(MessageListActivity.this, "Top empty area tapped", Toast.LENGTH_SHORT).show();
        }
    };

    private WearableListView.OnScrollListener mOnScrollListener = new WearableListView.OnScrollListener() {
        @Override
        public void onAbsoluteScrollChange(int i) {
            // Moves the header up as the list scrolls.
            if (i > 0) {
                // An absolute scroll of 40 puts the header at y = -40; zero or negative values
                // leave its position untouched.
                mHeader.setY(-i);
            }
        }

        @Override
        public void onScroll(int i) {

        }

        @Override
        public void onScrollStateChanged(int i) {

        }

        @Override
        public void onCentralPositionChanged(int i) {

        }
    };

}
