/*
 * Lists talks and members, where an item whose talk id is "tag" becomes a grey 30-pixel section
 * header and any other item becomes a tappable talk row. A regular row shows the group image and a
 * member count when its comma-separated member list has several entries, otherwise that member's
 * rounded image or a default one. Tapping a row with a talk id opens CommentListActivity for it;
 * tapping one without a talk id first creates a one-to-one talk on a new thread, stores the
 * returned TalkInfo in the encrypted database and then opens it.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.MemberInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostCreateTalkLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.CreateTalkResponse;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelperEncrypted;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

/**
 * Talkリスト用Adapter
 */
public class MemberListAdapter extends ArrayAdapter<MemberInfo> {
    /**
     * Used for reading images, the create-talk request, the database insert and starting
     * CommentListActivity.
     */
    private Context mContext;
    private LayoutInflater inflater;

    /**
     * コンストラクタ
     *
     * @param context     コンテキスト
     * @param memberList リスト
     */
    public MemberListAdapter(Context context, List<MemberInfo> memberList) {
        super(context, 0, memberList);
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Viewの再利用を行わずに毎回生成する
        View view = inflater.inflate(R.layout.member_list_item, parent, false);
        // アイテムのコンポーネントを取得
        final ViewHolder holder = new ViewHolder(view);
        // The holder is stored as the row's tag; nothing in this adapter reads it back.
        view.setTag(holder);
        final MemberInfo memberInfo = getItem(position);
        // The literal is on the left, so a null talk id falls through to the regular-row branch
        // instead of throwing.
        if ("tag".equals(memberInfo.getTalk_id())){
            // 初回表示(tag表示
            holder.row.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 30));
            holder.row.setBackgroundColor(Color.parseColor("#cccccc"));
            holder.talkPic.setVisibility(View.GONE);
            holder.talkName.setTextSize(12);
            holder.talkName.setText(memberInfo.getTalk_name());
        }else{
            // ユーザリストから
            String[] member_list = memberInfo.getMember_list().split(",");
            if (member_list.length > 1) {
                holder.talkPic.setImageResource(R.drawable.defalut_group_image);
                holder.talkName.setText(memberInfo.getTalk_name() + "(" + member_list.length  + ")");
            } else if (member_list.length == 1) {
                // With one entry the raw member list string is the image key; a null result falls
                // back to the default single-member image.
                RoundedBitmapDrawable roundedImage = Utils.readRoundedImage(mContext, memberInfo.getMember_list());
                if (roundedImage != null) {
                    holder.talkPic.setImageDrawable(roundedImage);
                } else {
                    holder.talkPic.setImageResource(R.drawable.defalut_one_image);
                }
                holder.talkName.setText(memberInfo.getTalk_name());
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null talk id means no talk exists yet for this member, so one is created
                    // before the comment list can open.
                    if (memberInfo.getTalk_id() == null) {
                        // talk_idがnullの場合、会話作成リクエストを発行
                        final Runnable r = new Runnable() {
                            public void run() {
                                PostCreateTalkLoader poster = new PostCreateTalkLoader(mContext, null,
                                        memberInfo.getMember_list(), "one_to_one");
                                // loadInBackground is called directly and returns the request's
                                // result on this worker thread.
                                final PostResult result = poster.loadInBackground();
                                if (result.isResultOK(mContext)) {
                                    Gson gson = new Gson();
                                    CreateTalkResponse response = gson.fromJson(result.getResult(), CreateTalkResponse.class);
                                    final TalkInfo  talkInfo = response.getTalk();
                                    // The member list is set on the returned talk before it is
                                    // stored, so the saved TalkInfo records whom it is with.
                                    talkInfo.setMemberList(memberInfo.getMember_list());
                                    new DateBaseHelperEncrypted(mContext).insert(TalkInfo.class, talkInfo);
                                    // Navigation happens only after the insert, using the id and
                                    // name from the response.
                                    gotoCommentListActivity(talkInfo.getId(), talkInfo.getName());
                                } else {
                                    // On failure the result goes to the shared error handling and
                                    // no screen is opened.
                                    ResultUtils.resultInvalidErrorProcess(mContext, result);
                                }

                            }
                        };
                        Thread t = new Thread(r);
                        t.start();
                    } else {
                        gotoCommentListActivity(memberInfo.getTalk_id(), memberInfo.getTalk_name());
                    }
                }
            });

        }

        return view;
    }

    /**
     * Starts CommentListActivity with the extras "talkId" and "talk_name"; it is reached both from
     * the click handler and from the create-talk worker thread.
     */
    private void gotoCommentListActivity(String talkId, String talkName) {
        // クリックしたユーザとの会話へ移動
        Intent intent = new Intent();
        intent.putExtra("talkId", talkId);
        intent.putExtra("talk_name", talkName);
        intent.setClass(mContext, CommentListActivity.class);
        mContext.startActivity(intent);
    }
    /**
     * Holds the picture, name and row container of one item, bound from the inflated row.
     */
    static class ViewHolder {
        @Bind(R.id.talk_pic) ImageView talkPic;
        @Bind(R.id.talk_name) TextView talkName;
        @Bind(R.id.row) LinearLayout row;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
