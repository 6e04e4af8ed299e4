/*
 * Edits the list of reply messages kept as a JSON string array under "reply_message_list" in the
 * baseInfo preferences. The adapter calls deleteMessage and editMessage back from its rows. The
 * add button either appends a new entry or replaces the row being edited. Each change is written
 * with commit and then shown through notifyDataSetChanged.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.adapter.WearSettingAdapter;

public class WearSettingActivity extends Activity implements WearSettingAdapter.Callback{

    private WearSettingActivity mSelf = this;
    private SharedPreferences sharedPreferences;
    private WearSettingAdapter wearSettingAdapter;
    @Bind(R.id.reply_message_list)
    ListView replyMsgListView;
    @Bind(R.id.message)
    EditText messageEditView;
    @Bind(R.id.add_reply_message)
    TextView addTextView;
    private List<String> replyMsgList;
    /**
     * -1 means add mode; otherwise it is the index in replyMsgList being edited, kept in step with
     * deletions.
     */
    private int editPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_setting);
        ButterKnife.bind(this);
        sharedPreferences = getSharedPreferences("baseInfo",MODE_PRIVATE);
        // The "[]" default gives an empty list on first use. The same list object goes to the
        // adapter, so changes here show after a notify.
        replyMsgList =JSON.parseObject(sharedPreferences.getString("reply_message_list", "[]"), new TypeReference<List<String>>(){});
        wearSettingAdapter = new WearSettingAdapter(mSelf,0,replyMsgList);
        replyMsgListView.setAdapter(wearSettingAdapter);
    }

    @Override
    public void deleteMessage(int position) {
        // Removes by index, as the int overload of remove.
        replyMsgList.remove(position);
        sharedPreferences.edit().putString("reply_message_list", JSON.toJSONString(replyMsgList)).commit();
        wearSettingAdapter.notifyDataSetChanged();
        // Deleting the message under edit puts the editor back into add mode; one under edit
        // further down moves up with its row.
        if(editPosition == position){
            addTextView.setText("追加");
            messageEditView.setText("");
            editPosition = -1;
        } else if(editPosition > position){
            editPosition--;
        }
    }

    @Override
    public void editMessage(int position,String message) {
        // Loads the row's text, switches the button to the save label and records the index that
        // the next add() replaces.
        messageEditView.setText(message);
        addTextView.setText("保存");
        editPosition = position;
    }

    @OnClick(R.id.add_reply_message)
    public void add(){
        // Only exactly empty text is ignored; whitespace-only text is stored.
        if(!"".equals(messageEditView.getText().toString())){
            // Save mode replaces the entry in place, then returns the button and editPosition to
            // add mode.
            if(editPosition>-1){
                addTextView.setText("追加");
                replyMsgList.set(editPosition,messageEditView.getText().toString());
                sharedPreferences.edit().putString("reply_message_list", JSON.toJSONString(replyMsgList)).commit();
                messageEditView.setText("");
                editPosition = -1;
            }else{
                // Add mode appends at the end and keeps add mode.
                replyMsgList.add(messageEditView.getText().toString());
                sharedPreferences.edit().putString("reply_message_list", JSON.toJSONString(replyMsgList)).commit();
                messageEditView.setText("");
            }
            wearSettingAdapter.notifyDataSetChanged();
        }
    }

}
