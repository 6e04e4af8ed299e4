/*
 * Talk-tab list adapter. It reuses the member-list adapter for the icon, name and tap handling,
 * and adds the latest comment, its date, an unread badge and a long-press hide action. getView
 * inflates talk_list_item itself and passes that view to the parent, which binds the shared fields
 * into it. Hiding goes through the Callback interface, which the adapter's Context must implement;
 * the actual removal happens there.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateUtils;

/*トークタブの1レコードのview
* アイコン・トーク名・タップ時の処理はメンバーリストと共通(talk_list_itemはtalk_list_item2と同じidを持つ)
* */
public class TalkListAdapterForTalkListFragment extends TalkListAdapterForMemberListFragment {

    /**
     * トークの非表示(アダプタのContextが実装する)
     */
    public interface Callback {
        /**
         * Called only after the user confirms the dialog, with the id of the pressed row's talk.
         */
        void hideTalk(String talkId);
    }

    public TalkListAdapterForTalkListFragment(Context context, List<TalkInfo> objects) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; only a fresh row is inflated from
        // talk_list_item.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.talk_list_item, parent, false);
        }
        // The return value is ignored, so the parent must bind into the view it is given rather
        // than return a different one.
        super.getView(position, convertView, parent);

        // The row's TalkInfo is fetched once and captured as final so the long-press dialog can
        // reach its id later.
        final TalkInfo item = getItem(position);
        //最新コメント・日時・未読数
        ((TextView) convertView.findViewById(R.id.latest_comment)).setText(item.getLatest_comment_content());
        ((TextView) convertView.findViewById(R.id.latest_date)).setText(DateUtils.getShowDateForTalkList(item.getLatest_comment_created()));
        TextView unread = (TextView) convertView.findViewById(R.id.unread_cnt);
        unread.setText(item.getUnread_cnt());
        // The count is a string compared literally, so only exactly "0" hides the badge; for
        // example, "3" shows it, and so would "" or "00".
        unread.setVisibility("0".equals(item.getUnread_cnt()) ? View.GONE : View.VISIBLE);

        //長押しで確認後トークを非表示にする
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // getContext() must be an activity, both to host the dialog and to be cast to
                // Callback when the user confirms.
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.hide_talk_confirm)
                        .setPositiveButton(R.string.dialog_confirm_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((Callback) getContext()).hideTalk(item.getId());
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel_btn, null)
                        .show();
                // Returning true consumes the long press, so the row's normal tap action does not
                // also fire.
                return true;
            }
        });
        return convertView;
    }
}
