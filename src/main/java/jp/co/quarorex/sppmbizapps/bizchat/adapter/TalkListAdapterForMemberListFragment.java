/*
 * Builds the rows of a talk list from TalkInfo items, picking an icon, title style and click
 * action for each talk type. getView reuses or inflates talk_list_item2, binds a fresh ViewHolder,
 * and tags the row with the talk id. For informal talks with several members and no cached
 * combined icon, a background thread loads or downloads each member icon and posts the results
 * back through a Handler; each post first checks that the row's tag still names the same talk. A
 * tap opens CommentListActivity, or, while storage permission is missing, asks for it and stores
 * the item for getClickedTalkInfo.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.MainActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetUserImgLoader;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.FileUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

/*トークリストの1レコードのview
* */


public class TalkListAdapterForMemberListFragment  extends ArrayAdapter<TalkInfo> {


    /**
     * Remembers the row tapped while the storage permission request
     * (MainActivity.WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSIONS_CALLBACK) was outstanding,
     * so it can be read back through getClickedTalkInfo once the user answers.
     */
    private TalkInfo mClickedTalkInfo;
    /**
     * A new holder is bound on every getView call instead of being kept on the row, because the
     * row's tag slot holds the talk id.
     */
    static class ViewHolder {

        @Bind(R.id.talk_pic) RelativeLayout talkPic;
        @Bind(R.id.talk_name) TextView talkName;
        @Bind(R.id.main) RelativeLayout main;
        @Bind(R.id.tag) RelativeLayout tagRow;
        @Bind(R.id.talk) RelativeLayout talkRow;
        @Bind(R.id.tag_title) TextView tagTitle;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Used for file lookups, resources, permission checks and starting activities; the click path
     * casts it to Activity, so the adapter must be built with an Activity context.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Context mContext;
    private LayoutInflater inflater;

    /**
     * The layout resource passed to the superclass is 0 because getView inflates its own layout.
     */
    public TalkListAdapterForMemberListFragment(Context context, List<TalkInfo> objects) {
        super(context, 0, objects);
        mContext = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position past the end or a null item skips all binding, and the given convertView,
        // possibly null, is returned unchanged.
        if (getCount() > position) {
            final TalkInfo item = getItem(position);
            if (item != null) {

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.talk_list_item2, parent, false);
                }
                final ViewHolder holder = new ViewHolder(convertView);

                convertView.setSelected(true);

                // set tag
                convertView.setTag(item.getId());

                // user1 is the slot used whenever a single icon is shown; user2 to user4 are used
                // only for the per-member mosaic.
                final ImageView talkImageTop = holder.talkPic.findViewById(R.id.user1);
                //talk_name(部屋の名前)は別途をセット
                //トークの種類が「1対1」の場合の処理
                if ("one_to_one".equals(item.getType())) {
                    Bitmap defaultImage;
                    RoundedBitmapDrawable roundedBitmapDrawable;
                    //ファイルが存在するかどうかファイルの存在を確認
                    File f = mContext.getFileStreamPath(item.getMemberList());
                    if (f.exists()) {
                        //ファイルが存在した場合
                        roundedBitmapDrawable = Utils.readRoundedImage(mContext, item.getMemberList());
                        talkImageTop.setImageDrawable(roundedBitmapDrawable);
                    } else {
                        //ファイルが存在しなかった場合、デフォルト画像（左上）をセットする
                        defaultImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.defalut_one_image);
                        talkImageTop.setImageBitmap(defaultImage);
                    }
                    goneNonTopImageView(holder.talkPic);
                    holder.talkName.setText(item.getName() == null ? "" : item.getName());
                    holder.talkName.setTypeface(null, Typeface.NORMAL);

                    //トークの種類が「雑談」の場合の処理
                } else if ("talk_informal".equals(item.getType())) {
                    // Splits the comma-separated ids and drops the first occurrence of the own id,
                    // e.g. "a,b,me" gives [a,b] and a count of 3. A null list gives an empty list
                    // and a count of 1.
                    List<String> memberList = item.getMemberList() == null
                            ? new ArrayList<String>()
                            : new ArrayList<>(Arrays.asList(item.getMemberList().split(",")));
                    //自身のアカウントは除外する
                    memberList.remove(BizchatApplication.getBaseInfo(mContext).getUserId());
                    int memberNum = memberList.size() + 1;  //自分を含める
                    holder.talkName.setText(item.getName() + "(" + memberNum + ")"); //<トーク名>(<メンバー数>)
                    holder.talkName.setTypeface(null, Typeface.NORMAL);
                    // The talk's own saved icon, keyed by talk id, is shown only when the item
                    // also has file info; otherwise the icon is chosen from the members.
                    RoundedBitmapDrawable roundedBitmapDrawable = Utils.readRoundedImage(mContext, item.getId());
                    if(roundedBitmapDrawable != null && item.getFile_info() != null) {
                        talkImageTop.setImageDrawable(roundedBitmapDrawable);
                        goneNonTopImageView(holder.talkPic);
                    }else if(item.getMemberList() != null) {
                        // With exactly one other member, that member's icon is used, falling back
                        // to the group default.
                        if (memberList.size() == 1) {
                            //変更済のアイコンを読み取る
                            roundedBitmapDrawable = Utils.readRoundedImage(mContext, memberList.get(0));

                            if(roundedBitmapDrawable != null){
                                talkImageTop.setImageDrawable(roundedBitmapDrawable);
                            }else {
                                talkImageTop.setImageResource(R.drawable.defalut_group_image);
                            }

                            goneNonTopImageView(holder.talkPic);

                        } else if (memberList.size() > 1) {
                            // Caps the mosaic at four members, e.g. 6 others give 4 and 3 others
                            // give 3.
                            int memidx = 4;
                            if (memberList.size() > 4) {
                                memidx = 4;
                            } else {
                                memidx = memberList.size();
                            }
                            String memberKey = "",member;

                            //メンバー構成が分かる文字列を生成
                            for (int i = 0; i < memidx; i++) {
                                member = memberList.get(i);

                                if(!member.equals(BizchatApplication.getBaseInfo(mContext).getUserId())){
                                    memberKey += "," + member;
                                }
                            }

                            roundedBitmapDrawable = Utils.readRoundedImage(mContext, item.getId()+memberKey);

                            if( roundedBitmapDrawable == null){//なければメンバー毎のアイコンを個別に表示
                                // getView runs on the UI thread, so this Handler delivers the
                                // posts below there; the views are only touched inside those
                                // posts.
                                final Handler handler = new Handler();
                                final int loopCount = memidx;
                                // The row view may be reused for another talk before the icons
                                // arrive; the posts then leave it alone.
                                final View rowView = convertView;
                                // Worker loop: for each of the first loopCount members other than
                                // the user, read the cached icon. If none is cached, download it
                                // synchronously on this thread, save it privately, then read it
                                // again. Post it to the next free slot.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String member = "";
                                        RoundedBitmapDrawable roundedBitmapDrawable;
                                        //メンバーのアイコンをそれぞれ角丸で取得
                                        int i, iconSlot = 1;
                                        for (i = 0; i < loopCount; i++) {
                                            member = memberList.get(i);

                                            if (!member.equals(BizchatApplication.getBaseInfo(mContext).getUserId())){
                                                roundedBitmapDrawable = Utils.readRoundedImage(mContext, member);

                                                if(roundedBitmapDrawable == null  ||  roundedBitmapDrawable.getBitmap() == null){
                                                    PostGetUserImgLoader userImgLoader = new PostGetUserImgLoader(mContext, member);
                                                    final PostResult imgResult = userImgLoader.loadInBackground();

                                                    // If saving fails, the drawable read earlier
                                                    // (possibly null) is still posted, so that slot is
                                                    // cleared or left empty rather than skipped.
                                                    if( FileUtils.fileSavePrivate(mContext, member, imgResult )){
                                                        roundedBitmapDrawable = Utils.readRoundedImage(mContext, member);
                                                    }
                                                }

                                                // Resolves user1..user4 by name at runtime; iconSlot
                                                // counts only members actually shown, so slots fill
                                                // from user1 upward without gaps.
                                                final int resID = getContext().getResources().getIdentifier("user" + iconSlot, "id", getContext().getPackageName());
                                                final RoundedBitmapDrawable finalRoundedBitmapDrawable = roundedBitmapDrawable;

                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Drops the update when the row has since been
                                                        // rebound to another talk, so icons never land on
                                                        // the wrong row.
                                                        if (!item.getId().equals(rowView.getTag())) return;
                                                        ImageView im = holder.talkPic.findViewById(resID);
                                                        im.setImageDrawable(finalRoundedBitmapDrawable);
                                                        holder.talkPic.findViewById(resID).setVisibility(View.VISIBLE);
                                                    }
                                                });
                                                iconSlot++;
                                            }
                                        }

                                        //保存アカウント数が4アカウント(1アカウントは自分)以下の場合は、
                                        // 残りのImageView(user1,user2,user3,user4)を　非表示にする

                                        for (i=iconSlot; i < 5; i++) {
                                            // Hides the slots left unused, e.g. two members shown
                                            // leave iconSlot at 3, so user3 and user4 are hidden.
                                            final int resID = getContext().getResources().getIdentifier("user" + i, "id", getContext().getPackageName());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!item.getId().equals(rowView.getTag())) return;
                                                    holder.talkPic.findViewById(resID).setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }else{
                                talkImageTop.setImageDrawable(roundedBitmapDrawable);
                                goneNonTopImageView(holder.talkPic);
                            }
                        } else {
                            Bitmap defaultImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.defalut_group_image);
                            talkImageTop.setImageBitmap(defaultImage);
                            goneNonTopImageView(holder.talkPic);
                        }
                    } else {
                        Bitmap defaultImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.defalut_group_image);
                        talkImageTop.setImageBitmap(defaultImage);
                        goneNonTopImageView(holder.talkPic);
                    }

                //トークの種類が「公式」OR「自動案内」などの場合の処理
                } else if ("talk_official".equals(item.getType())
                        || "service".equals(item.getType())
                        || "group".equals(item.getType())
                        || "project".equals(item.getType())) {
                    // These talk types show a bold title; the member count again adds one for the
                    // user, e.g. "a,b" gives 3.
                    holder.talkName.setTypeface(null, Typeface.BOLD);
                    if (item.getMemberList() != null) {
                        int memberNum = item.getMemberList().split(",").length + 1;  //自分を含める
                        holder.talkName.setText(item.getName() + "(" + memberNum + ")");
                    }
                    RoundedBitmapDrawable roundedBitmapDrawable = Utils.readRoundedImage(mContext, item.getId());
                    if (roundedBitmapDrawable == null) {
                        // Falls back to the official default when no icon is saved under the talk
                        // id.
                        talkImageTop.setImageResource(R.drawable.defalut_official_image);
                    } else {
                        talkImageTop.setImageDrawable(roundedBitmapDrawable);
                    }
                    goneNonTopImageView(holder.talkPic);
                }

                // An id of "tag" marks a section header row; headers get no click listener here,
                // and a reused talk row's listener is removed.
                if ("tag".equals(item.getId())) {
                    convertView.setOnClickListener(null);
                    holder.tagRow.setVisibility(View.VISIBLE);
                    holder.talkRow.setVisibility(View.GONE);
                    // Header titles use a fixed 12 sp size.
                    holder.tagTitle.setTextSize(12);
                    holder.tagTitle.setText(item.getName());
                } else {
                    holder.tagRow.setVisibility(View.GONE);
                    holder.talkRow.setVisibility(View.VISIBLE);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without storage permission the talk is not opened on this tap; the
                            // request is sent and the item is kept so it can be retrieved later.
                            if (ContextCompat.checkSelfPermission(mContext,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions((Activity)mContext,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MainActivity.WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSIONS_CALLBACK);
                                mClickedTalkInfo = item;
                            } else {
                                // CommentListActivity receives the talk through the "talkId" and
                                // "talk_name" extras.
                                Intent intent = new Intent();
                                intent.putExtra("talkId", item.getId());
                                intent.putExtra("talk_name", item.getName());
                                intent.setClass(mContext, CommentListActivity.class);
                                mContext.startActivity(intent);
                            }
                        }
                    });
                }

            }
        }
        // Returns the bound row, or the unchanged convertView when nothing was bound.
        return convertView;
    }

    /**
     * Hides user2 to user4 so only user1 shows. Every single-icon branch calls it because a
     * recycled row may still show slots from an earlier mosaic.
     */
    private void goneNonTopImageView(RelativeLayout talkPicLayout) {
        ImageView talkImage2 = talkPicLayout.findViewById(R.id.user2);
        ImageView talkImage3 = talkPicLayout.findViewById(R.id.user3);
        ImageView talkImage4 = talkPicLayout.findViewById(R.id.user4);

        /******** 画像非表示 *******/
        talkImage2.setVisibility(View.GONE);
        talkImage3.setVisibility(View.GONE);
        talkImage4.setVisibility(View.GONE);
    }

    /**
     * Returns the last row tapped while permission was missing, null until such a tap; it is never
     * cleared here.
     */
    public TalkInfo getClickedTalkInfo() {
        return mClickedTalkInfo;
    }
}
