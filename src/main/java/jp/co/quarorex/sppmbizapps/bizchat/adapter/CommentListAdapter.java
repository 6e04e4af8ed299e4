/*
 * Renders a talk's comments as list rows, choosing one of four layouts for each item: the user's
 * own comment, a date tag, a system message, or another user's comment. getView dispatches to
 * setOwnComment or setOtherComment, which pick the content form (file, map location, stamp or
 * text) and hand off to setters that fill the holder's views, attach tap and long-press handlers,
 * and start worker threads for missing files, user details, map images and stamps. Those threads
 * post back through Handlers made on the UI thread, write into the database helper opened in the
 * constructor, and trigger redraws. Handlers reach CommentListActivity by casting the context, so
 * the adapter must be built with that activity.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.PreviewActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.FileInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostCreateTalkLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetCmtFileLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetCommentDetailLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetStampFileLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetUserDetailLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.CreateTalkResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetCommentDetailResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetUserDetailResponse;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.FileUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.LogUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.NetUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.SystemUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import net.sqlcipher.database.SQLiteDatabase;

public class CommentListAdapter extends ArrayAdapter<CommentInfo> {
    /**
     * Width and height in pixels passed to Glide's override for the sound, video, map and error
     * thumbnails; picture previews are loaded without an override.
     */
    private static int WIDTH = 150;
    private static int HEIGHT = 200;
    /**
     * Edge in pixels of the square stamp image, used both for ThumbnailUtils.extractThumbnail and
     * for Glide's override in setStamp.
     */
    private static int STAMP_SIZE = 150;
    /**
     * 24-hour hour:minute pattern for every time label in the rows; for example, a comment sent at
     * 9:05 in the evening shows 21:05. The day itself is shown only by the date-tag rows.
     */
    private static final String DATE_FORMAT = "HH:mm";
    private LayoutInflater inflater;
    private Context mContext;
    private String meId; // 自分のユーザID
    private String talkType; // トークタイプ
    /**
     * Opened once in the constructor and shared by every lookup, insert, update and delete in this
     * adapter, including those made from worker threads.
     */
    private DateBaseHelper dataBaseHelper;
    /**
     * Display names keyed by user id, read once when the adapter is created. setOtherComment
     * prefers an entry here over the comment's user_name unless the entry is missing, empty or the
     * text "null".
     */
    private Map<String, String> userNameMap = BizchatApplication.getUserNameMap();

    /**
     * 内部インタフェース：アダプタから Activity へのコールバック用
     */
    public interface Callback {
        void addDestinationUser(String commentId, String userId);
        void showReadUser(CommentInfo commentInfo);
    }

    /**
     * コンストラクタ
     */
    public CommentListAdapter(Context context, List<CommentInfo> commentInfoList, String talkType) {
        // Resource id 0 is passed because getView inflates its own layout for each row type
        // instead of relying on ArrayAdapter's default view.
        super(context, 0, commentInfoList);
        // meId must be non-null, since getView calls meId.equals for every row.
        this.meId = BizchatApplication.getBaseInfo(context).getUserId();
        mContext = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.talkType = talkType;

        //暗号化はTrueの時、暗号化モードで開く、それ以外は平分モードで開く
        String flgEncryption;
        // The encryption flag comes from the in-memory base info when it exists, otherwise from
        // the "baseInfo" preferences with an empty default. On that fallback path
        // SQLiteDatabase.loadLibs loads SQLCipher's native libraries before the helper opens the
        // database.
        if (BizchatApplication.getBaseInfo(mContext) != null) {
            flgEncryption = BizchatApplication.getBaseInfo(mContext).getFlgEncryption();
        } else {
            SQLiteDatabase.loadLibs(mContext);
            flgEncryption = mContext.
                    getSharedPreferences("baseInfo", Context.MODE_PRIVATE).
                    getString("flg_encryption", "");
        }
        // The flag is compared with the exact text "on"; for example, "off" or a missing
        // preference opens the helper without encryption.
        dataBaseHelper = Utils.openDataBaseHelper(context, "on".equals(flgEncryption));
    }

    /**
     * Holders are not cached in the view tag, which carries the comment id instead, so getView
     * builds a new holder and binds it through ButterKnife on every call.
     */
    static class SystemViewHolder {
        @Bind(R.id.sys_comment) TextView sysComment;
        @Bind(R.id.sys_date) TextView sysDate;

        public SystemViewHolder (View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Holder for a date-separator row, whose only view is the label text.
     */
    static class TagDateViewHolder {
        @Bind(R.id.tag_date) TextView tagDate;

        public TagDateViewHolder (View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Holder for the user's own comment. It has no avatar or name view, but adds ownStatus for the
     * sending, failed, downloading and read states.
     */
    static class OwnViewHolder {
        @Bind(R.id.own_date) TextView ownDate;
        @Bind(R.id.own_comment) TextView ownComment;
        @Bind(R.id.own_image) ImageView ownImage;
        @Bind(R.id.own_stamp) ImageView ownStamp;
        @Bind(R.id.own_status) TextView ownStatus;
        @Bind(R.id.own_destination_layout) RelativeLayout ownDestinationLayout;
        @Bind(R.id.own_destination_table) TableLayout ownDestinationTable;
        @Bind(R.id.own_destination_folding_icon) ImageView ownDestinationFoldingIcon;

        public OwnViewHolder (View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Holder for another user's comment, with avatar and name views and no status view.
     */
    static class  OtherViewHolder {
        @Bind(R.id.user_pic) ImageView userPic;
        @Bind(R.id.other_name) TextView otherName;
        @Bind(R.id.other_destination_layout) RelativeLayout otherDestinationLayout;
        @Bind(R.id.other_destination_table) TableLayout otherDestinationTable;
        @Bind(R.id.other_destination_folding_icon) ImageView otherDestinationFoldingIcon;
        @Bind(R.id.other_date) TextView otherDate;
        @Bind(R.id.other_comment) TextView otherComment;
        @Bind(R.id.other_image) ImageView otherImage;
        @Bind(R.id.other_stamp) ImageView otherStamp;

        public OtherViewHolder (View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Returns convertView unchanged when position is past the end of the list or the item is null.
     * Otherwise the first matching branch decides the layout, and an item that matches none of
     * them gets the recycled view back as it is.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getCount() <= position) {
            return convertView;
        }

        final CommentInfo commentInfo = getItem(position);
        if (commentInfo == null) {
            return convertView;
        }

        // Order matters: own comments are checked before the "tag" id and the "system" creator.
        // The type check sends a service comment created with the user's own id to the other-user
        // layout, so it still gets a name and avatar.
        if (meId.equals(commentInfo.getCreated_id()) && !"service".equals(commentInfo.getType())) {
            // 自分のコメントの場合
            convertView = setOwnComment(convertView, commentInfo, parent);

        } else if ("tag".equals(commentInfo.getId())) {
            // 日付タグの場合
            if (convertView == null || (convertView.getTag() != null && !convertView.getTag().equals(commentInfo))) {
                // Same reuse rule as for the other layouts: inflate when there is no recycled view
                // or its tag is non-null and differs from this item, then tag the view with the
                // comment id.
                convertView = inflater.inflate(R.layout.comment_list_tag_date_item, parent, false);
            }
            TagDateViewHolder viewHolder = new TagDateViewHolder(convertView);
            convertView.setTag(commentInfo.getId());
            // The tag item's comment text is used as the label as it is; no date formatting
            // happens here, unlike the system row below.
            viewHolder.tagDate.setText(commentInfo.getComment());

        } else if ("system".equals(commentInfo.getCreated_id())) {
            // システムメッセージの場合
            if (convertView == null || (convertView.getTag() != null && !convertView.getTag().equals(commentInfo))) {
                convertView = inflater.inflate(R.layout.comment_list_system_item, parent, false);
            }
            SystemViewHolder viewHolder = new SystemViewHolder(convertView);
            convertView.setTag(commentInfo.getId());
            viewHolder.sysComment.setText(commentInfo.getComment());
            viewHolder.sysDate.setText(DateUtils.getFormatDate(DATE_FORMAT, commentInfo.getComment_ts()));

        } else if (commentInfo.getCreated_id() != null) {
            // 他のユーザーのコメントの場合
            convertView = setOtherComment(convertView, commentInfo, parent);
        }
        // May return null when convertView was null and the item matched no branch.
        return convertView;
    }

    private View setOwnComment(View convertView, final CommentInfo commentInfo, ViewGroup parent) {
        // A new row is inflated when there is no recycled view, or when the recycled view's tag is
        // non-null and not equal to this CommentInfo. The tag is then set to the comment id.
        if (convertView == null || (convertView.getTag() != null && !convertView.getTag().equals(commentInfo))) {
            convertView = inflater.inflate(R.layout.comment_list_own_item, parent, false);
        }

        OwnViewHolder viewHolder = new OwnViewHolder(convertView);
        convertView.setTag(commentInfo.getId());

        FileInfo fileInfo = commentInfo.getFile_info();
        if (fileInfo != null) {
            // When file_info has no name, a detail request starts in the background and this pass
            // still renders with the nameless info. The fetched info is later written into this
            // same CommentInfo object and into the database.
            if (TextUtils.isEmpty(fileInfo.getName())) {
                // ファイル名が無い場合、コメント詳細からファイル情報を取得
                getFileInfo(commentInfo);
            }
            // ファイル
            setFileComment(viewHolder.ownImage, commentInfo, fileInfo);

        } else if (!TextUtils.isEmpty(commentInfo.getLocation())) {
            // 場所共有
            setLocationMap(viewHolder.ownImage, commentInfo.getLocation(), commentInfo.getId());

        } else if (!TextUtils.isEmpty(commentInfo.getStamp_id())) {
            // スタンプ
            setStamp(viewHolder.ownStamp, commentInfo);
            // addRule changes the date view's existing layout params, placing the time to the left
            // of the stamp; the text branch below does the same against the comment view.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.ownDate.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, viewHolder.ownStamp.getId());

        } else {
            // テキスト
            setComment(viewHolder.ownComment, commentInfo.getComment());
            // リンク文字の検知
            SystemUtils.filterLink(viewHolder.ownComment, mContext);
            viewHolder.ownComment.setMovementMethod(LinkMovementMethod.getInstance());

            // コメントのコピー設定
            setCommentCopyMethod(viewHolder.ownComment);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.ownDate.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, viewHolder.ownComment.getId());

            // 送信先ユーザー設定
            List<String> toUserIds = commentInfo.getTo_user_ids();
            // Recipients are drawn only for text comments with a non-empty to_user_ids list. Own
            // rows pass a showDestinationCount of 1, so each recipient gets its own table row.
            if (toUserIds != null && !toUserIds.isEmpty()) {
                viewHolder.ownDestinationLayout.setVisibility(View.VISIBLE);
                setDestinationUser(viewHolder.ownDestinationTable, viewHolder.ownDestinationFoldingIcon, toUserIds, 1);
                // 送信先ユーザーのリストの幅と本文の幅を比較
                List<View> compareList = new ArrayList<>();
                compareList.add(viewHolder.ownDestinationTable);
                compareList.add(viewHolder.ownDestinationFoldingIcon);
                // When the comment text is wider than the recipient table plus its folding icon,
                // the recipient block is re-anchored after own_date and left-aligned, on KitKat
                // (API 19) and later only. For example, a 300px comment with a 180px table and a
                // 36px icon gives 300 > 216, so the block moves.
                if (compareWidth(viewHolder.ownComment, compareList) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.addRule(RelativeLayout.END_OF, R.id.own_date);

                    // The new params hold only wrap_content sizes and the END_OF rule, so any
                    // other rules the layout file gave this view are replaced.
                    viewHolder.ownDestinationLayout.setLayoutParams(
                            new RelativeLayout.LayoutParams(layoutParams)
                    );
                    viewHolder.ownDestinationLayout.setGravity(Gravity.LEFT);
                }
            }
        }

        // コメントステータス表示
        setStatusAndDate(commentInfo, viewHolder);

        // コメント横幅制限
        setCommentWidthLimit(viewHolder.ownComment);

        return convertView;
    }

    private void setDatePosition(OwnViewHolder viewHolder, View view) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.ownDate.getLayoutParams();
        lp.addRule(RelativeLayout.LEFT_OF, view.getId());
    }

    /**
     * Fills another user's row: avatar and its handlers, sender name, then content in the same
     * file, location, stamp and text order as setOwnComment, then time and width cap. Unlike own
     * rows, recipients are laid out two per table row, and URL-scheme comments get a tap action.
     * talkType must be non-null for the one_to_one check.
     */
    private View setOtherComment(View convertView, final CommentInfo commentInfo, ViewGroup parent) {
        if (convertView == null || (convertView.getTag() != null && !convertView.getTag().equals(commentInfo))) {
            convertView = inflater.inflate(R.layout.comment_list_other_item, parent, false);
        }

        OtherViewHolder viewHolder = new OtherViewHolder(convertView);
        // One-to-one talks hide the sender name entirely, since the name view becomes GONE before
        // any name is chosen.
        convertView.setTag(commentInfo.getId());

        // 画像設定
        setOtherCommentImage(commentInfo, viewHolder.userPic);

        // 名前設定
        if (talkType.equals("one_to_one")) {
            // 1対1トークの場合
            viewHolder.otherName.setVisibility(View.GONE);

        } else if ("service".equals(commentInfo.getType())) {
            // 連携サービスから来た場合
            if (!TextUtils.isEmpty(commentInfo.getLink_service_id())
                    && !"null".equals(commentInfo.getLink_service_id())) {
                // Service comments show the link service's name when link_service_id is non-empty
                // and not the text "null"; for example, a link_service_id of "null" with user_name
                // "Bot" shows Bot.
                viewHolder.otherName.setText(commentInfo.getLink_service_name());
            } else {
                viewHolder.otherName.setText(commentInfo.getUser_name());
            }

        } else {
            // 自分以外の場合 (表示名を表示)
            // Mapより表示名を取得（もし表示名設定して無ければ、ユーザ名を表示する）
            if (!TextUtils.isEmpty(userNameMap.get(commentInfo.getUser_id()))
                    && !"null".equals(userNameMap.get(commentInfo.getUser_id()))) {
                // The display name from userNameMap is used unless it is missing, empty or the
                // text "null", in which case the comment's user_name is shown.
                viewHolder.otherName.setText(userNameMap.get(commentInfo.getUser_id()));
            } else {
                viewHolder.otherName.setText(commentInfo.getUser_name());
            }
        }

        FileInfo fileInfo = commentInfo.getFile_info();
        if (commentInfo.getFile_info() != null) {
            if (TextUtils.isEmpty(fileInfo.getName())) {
                // ファイル名が無い場合、コメント詳細からファイル情報を取得
                getFileInfo(commentInfo);
            }
            // ファイル有
            setFileComment(viewHolder.otherImage, commentInfo, fileInfo);

        } else if (!TextUtils.isEmpty(commentInfo.getLocation())) {
          // 場所共有
            setLocationMap(viewHolder.otherImage, commentInfo.getLocation(), commentInfo.getId());

        } else if (!TextUtils.isEmpty(commentInfo.getStamp_id())) {
            // スタンプ
            setStamp(viewHolder.otherStamp, commentInfo);

        } else {
            // テキスト
            setComment(viewHolder.otherComment, commentInfo.getComment());
            // リンク文字の検知
            SystemUtils.filterLink(viewHolder.otherComment, mContext);
            viewHolder.otherComment.setMovementMethod(LinkMovementMethod.getInstance());

            // コメントのコピー設定
            setCommentCopyMethod(viewHolder.otherComment);

            // 送信先ユーザー設定
            List<String> toUserIds = commentInfo.getTo_user_ids();
            if (toUserIds != null && !toUserIds.isEmpty()) {
                viewHolder.otherDestinationLayout.setVisibility(View.VISIBLE);
                setDestinationUser(viewHolder.otherDestinationTable, viewHolder.otherDestinationFoldingIcon,
                        toUserIds, 2);
                // Moves the current user's id to the front of this comment's to_user_ids list in
                // place, after the table was already built from it, so the reordered list is what
                // later draws of this row use.
                myIdMoveTop(toUserIds);
            }

            // URLスキーム 設定
            if (!TextUtils.isEmpty(commentInfo.getUrlscheme())) {
                // Only text comments with a URL scheme get this tap action. It replaces the click
                // listener on the comment view but leaves the long-press copy handler, which is a
                // separate listener.
                setUrlSchemeAction(commentInfo, viewHolder.otherComment);
            }
        }

        // コメント日付設定
        if (!"".equals(commentInfo.getComment_ts())) {
            // Formatting is skipped when comment_ts is the empty string.
            String commentDate = DateUtils.getFormatDate(DATE_FORMAT, commentInfo.getComment_ts());
            viewHolder.otherDate.setText(commentDate);
        }
        // コメント横幅制限
        setCommentWidthLimit(viewHolder.otherComment);

        return convertView;
    }

    /**
     * Sets the badge and time of an own row from status, then lets a positive read_count take over
     * the badge. The sending, failed and downloading states blank the time and make it INVISIBLE,
     * which keeps its space in the layout, while the sent state hides the badge with GONE and
     * shows the HH:mm time.
     */
    private void setStatusAndDate(final CommentInfo commentInfo, final OwnViewHolder viewHolder) {
        int status = commentInfo.getStatus();
        if (Constant.CommentStatus.SENDING.code() == status) {
            viewHolder.ownStatus.setText(R.string.sending);
            viewHolder.ownStatus.setVisibility(View.VISIBLE);
            viewHolder.ownStatus.setOnClickListener(null);
            viewHolder.ownDate.setText("");
            viewHolder.ownDate.setVisibility(View.INVISIBLE);

        } else if (Constant.CommentStatus.FAILED.code() == status) {
            viewHolder.ownStatus.setText("!");
            viewHolder.ownStatus.setTextSize(16.0f);
            viewHolder.ownStatus.setTextColor(
                    ResourcesCompat.getColor(mContext.getResources(), android.R.color.white, null)
            );
            viewHolder.ownStatus.setTypeface(Typeface.DEFAULT_BOLD);
            viewHolder.ownStatus.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.shape_unread, null));
            viewHolder.ownStatus.setVisibility(View.VISIBLE);

            // 縦幅に合わせて横幅調整のための計測
            viewHolder.ownStatus.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The badge is first measured with no limits, and its width is then set to its
            // measured height, so the shape_unread background around the "!" is as wide as it is
            // tall.
            viewHolder.ownStatus.setWidth(viewHolder.ownStatus.getMeasuredHeight());

            // クリックリスナー設定
            viewHolder.ownStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the failed badge opens the delete or resend menu for this comment.
                    showReSendMenu(commentInfo);
                }
            });

            viewHolder.ownDate.setText("");
            viewHolder.ownDate.setVisibility(View.INVISIBLE);

        } else if (Constant.CommentStatus.DOWNLOADING.code() == status) {
            viewHolder.ownStatus.setText(mContext.getString(R.string.downloading));
            viewHolder.ownStatus.setVisibility(View.VISIBLE);
            viewHolder.ownStatus.setOnClickListener(null);
            viewHolder.ownDate.setText("");
            viewHolder.ownDate.setVisibility(View.INVISIBLE);

        } else {
            viewHolder.ownStatus.setVisibility(View.GONE);
            viewHolder.ownDate.setText(DateUtils.getFormatDate(DATE_FORMAT, commentInfo.getComment_ts()));
        }

        // A read count above zero overrides whatever badge text the status branch set. One-to-one
        // talks show only the read label; group talks append the count, so three readers give the
        // read label followed by 3, and a tap opens the reader list through
        // CommentListActivity.showReadUser.
        if(commentInfo.getRead_count() > 0) {
            viewHolder.ownStatus.setVisibility(View.VISIBLE);
            if (talkType.equals("one_to_one")) {
                viewHolder.ownStatus.setText(mContext.getString(R.string.read));
            } else {
                viewHolder.ownStatus.setText(mContext.getString(R.string.read) +
                        commentInfo.getRead_count());
                viewHolder.ownStatus.setOnClickListener(new CommentItemClickListener() {
                    @Override
                    public void onClick(View view) {
                        super.onClick(view);
                        ((CommentListActivity) mContext).showReadUser(commentInfo);
                    }
                });
            }
        }

    }

    /**
     * Non-service comments load the avatar from a private file named by created_id, falling back
     * to the default picture when that file is absent. A tap opens the user card, and a long press
     * asks CommentListActivity to add the comment's user_id as a recipient, returning true so no
     * tap follows. Service comments show the official default image when user_id is empty,
     * otherwise the stored rounded image of user_id or the default if it cannot be read, and they
     * get only a tap handler.
     */
    private void setOtherCommentImage(final CommentInfo commentInfo, ImageView userPic) {
        if (!"service".equals(commentInfo.getType())) {
            File file = mContext.getFileStreamPath(commentInfo.getCreated_id());
            if (file.exists()) {
                RoundedBitmapDrawable roundedBitmapDrawable = Utils.readRoundedImage(mContext, commentInfo.getCreated_id());
                userPic.setImageDrawable(roundedBitmapDrawable);
            } else {
                userPic.setImageResource(R.drawable.defalut_one_image);
            }
            userPic.setOnClickListener(new CommentItemClickListener() {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    clickUserPic(commentInfo.getCreated_id());
                }
            });

            userPic.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ((CommentListActivity) mContext).addDestinationUser(
                            commentInfo.getId(), commentInfo.getUser_id()
                    );
                    return true;
                }
            });

        } else {
            if (TextUtils.isEmpty(commentInfo.getUser_id())) {
                userPic.setImageResource(R.drawable.defalut_official_image);

            } else {
                RoundedBitmapDrawable roundedBitmapDrawable = Utils.readRoundedImage(mContext, commentInfo.getUser_id());
                if (roundedBitmapDrawable != null) {
                    userPic.setImageDrawable(roundedBitmapDrawable);
                } else {
                    userPic.setImageResource(R.drawable.defalut_one_image);
                }
            }
            userPic.setOnClickListener(new CommentItemClickListener() {
                @Override
                public void onClick(final View v) {
                    super.onClick(v);
                    clickUserPic(commentInfo.getUser_id());
                }
            });
        }
    }

    /**
     * On tap, builds the target from the comment's scheme by appending "&auth=0" or "&auth=1",
     * depending on the identity flag in base info, and "&login_id=" plus the login id of the
     * current user's stored UserInfo. For example, a scheme ending in "?x=1" with identity
     * confirmed becomes "...?x=1&auth=1&login_id=<login id>". Parameters are joined with "&", so
     * the scheme is expected to already carry a query.
     */
    private void setUrlSchemeAction(final CommentInfo commentInfo, TextView textView) {
        textView.setOnClickListener(new CommentItemClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                UserInfo userInfo = dataBaseHelper.selectById(
                        UserInfo.class, BizchatApplication.getBaseInfo(mContext).getUserId());
                String auth;
                if (!BizchatApplication.getBaseInfo(mContext).isFlgIdentify()) {
                    auth = "auth=0";
                } else {
                    auth = "auth=1";

                }
                // The current user's UserInfo must exist in the local database, since getLogin_id
                // is called on it directly.
                String commentUri = commentInfo.getUrlscheme() + "&" + auth + "&" + "login_id=" + userInfo.getLogin_id();
                Uri uri = Uri.parse(commentUri);
                Intent intent = new Intent(Intent.ACTION_ALL_APPS, uri);
                // The comment list is finished only when the intent starts; if no app handles it,
                // a toast appears and the list stays open.
                try {
                    mContext.startActivity(intent);
                    ((CommentListActivity) mContext).finish();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Utils.showToast(mContext, mContext.getString(R.string.media_can_not_play));
                }
            }
        });
    }

    /**
     * Runs the comment-detail request on a new thread, keyed by the static
     * CommentListActivity.talkId and this comment's id. Only a successful response whose file_info
     * has a name is applied: it is set on the same CommentInfo the list holds, saved by id, and
     * announced with a comment_list_update broadcast. On failure nothing changes, so the next draw
     * of the nameless file row starts another request.
     */
    private void getFileInfo(final CommentInfo commentInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // コメント詳細取得API実行
                PostGetCommentDetailLoader loader = new PostGetCommentDetailLoader(
                        mContext, CommentListActivity.talkId, commentInfo.getId());
                // loadInBackground is called directly, so the request blocks this worker thread
                // rather than the UI thread.
                PostResult result = loader.loadInBackground();
                if (result.isResultOK(mContext)) {
                    GetCommentDetailResponse response =
                            new Gson().fromJson(result.getResult(), GetCommentDetailResponse.class);
                    CommentInfo detailCommentInfo = response.getComment();
                    if (detailCommentInfo.getFile_info() != null &&
                            !TextUtils.isEmpty(detailCommentInfo.getFile_info().getName())) {
                        commentInfo.setFile_info(detailCommentInfo.getFile_info());
                        // 添付ファイル情報を含むcomment情報をSQLiteに保存する
                        dataBaseHelper.updateById(CommentInfo.class, commentInfo, commentInfo.getId());
                        mContext.sendBroadcast(new Intent("comment_list_update"));
                    }
                }
            }
        }).start();
    }

    /**
     * Rejects names that resolve outside the app's files directory before any path is built,
     * showing the plain file icon with no tap action. A DOWNLOADING status shows the error icon
     * with a retry tap. Otherwise a missing file goes to setFileInit, and an existing one is shown
     * by type: img_thumbnail, img_original and image as a picture; sound as audio; movie_thumbnail
     * and movie as video; anything else as a document icon.
     */
    private void setFileComment(ImageView imageView, CommentInfo commentInfo, FileInfo fileInfo) {
        if (!isInFilesDir(fileInfo.getName())) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.file);
            return;
        }
        if (commentInfo.getStatus() == Constant.CommentStatus.DOWNLOADING.code()) {
            // ダウンロード失敗
            setFileError(imageView, fileInfo, commentInfo);
        } else {
            String filePath = mContext.getFilesDir().getPath() + "/" + fileInfo.getName();
            if (!new File(filePath).exists()) {
                // ファイル未DL
                setFileInit(imageView, fileInfo, commentInfo);
            } else if ("img_thumbnail".equals(fileInfo.getType()) ||
                    "img_original".equals(fileInfo.getType()) ||
                    "image".equals(fileInfo.getType())) {
                // 画像
                setImgThumbnail(imageView, commentInfo, fileInfo);

            } else if ("sound".equals(fileInfo.getType())) {
                // 音声
                setSound(imageView, fileInfo);

            } else if ("movie_thumbnail".equals(fileInfo.getType()) ||
                    "movie".equals(fileInfo.getType())) {
                // 動画
                setVideo(imageView, commentInfo, fileInfo);

            } else {
                // ファイル
                setFile(imageView, fileInfo, commentInfo);
            }
        }
    }


    /**
     * Resolves both the files directory and the candidate path with getCanonicalPath, which folds
     * ".." segments and symbolic links, then accepts only the directory itself or paths under it.
     * Appending the separator keeps a sibling such as "files2" from passing as a prefix match of
     * "files". For example, a name of "../shared_prefs/x" resolves outside and returns false, and
     * any IOException during resolution is treated as outside.
     */
    private boolean isInFilesDir(String name) {
        try {
            String base = mContext.getFilesDir().getCanonicalPath();
            String target = new File(mContext.getFilesDir().getPath() + "/" + name).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the view's text as it stands at the moment of the long press, not at binding time,
     * under the label text_data. It returns true so the tap handlers do not fire as well.
     */
    private void setCommentCopyMethod(final TextView textView) {
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager cm = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text_data",textView.getText());
                cm.setPrimaryClip(clip);
                Utils.showToast(mContext, mContext.getString(R.string.copy_text));
                return true;
            }
        });
    }

    /**
     * Caps the text width at five sevenths of the display's real width, but only when the
     * unconstrained measured width is larger. The division truncates first: on a 1080px-wide
     * display, 1080 / 7 = 154, and 154 * 5 = 770px. Empty text is skipped, and the context must be
     * an Activity for getWindowManager.
     */
    private void setCommentWidthLimit(TextView textview) {
        if (!TextUtils.isEmpty(textview.getText())) {
            Point point = new Point();
            ((Activity)mContext).getWindowManager().getDefaultDisplay().getRealSize(point);
            textview.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if ((point.x / 7 * 5) < textview.getMeasuredWidth()) {
                textview.setMaxWidth(point.x / 7 * 5);
            }
        }
    }

    /**
     * コメント欄のアバター画像押下された時に発生するイベント
     * @param userId アバターのユーザID
     */
    private void clickUserPic (final String userId) {
        // The card is shown only when the user is found in the local UserInfo table and is not the
        // current user; otherwise the dialog is built but never shown, so tapping one's own avatar
        // or an unknown user's avatar does nothing.
        final Dialog userInfoDialog = new Dialog(mContext);
        userInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final UserInfo userInfo = dataBaseHelper.selectById(UserInfo.class, userId);
        if (userInfo != null && !userId.equals(meId)) {
            userInfoDialog.setContentView(R.layout.dialog_user_info);

            RoundedBitmapDrawable roundedBitmapDrawable = Utils.readRoundedImage(mContext, userInfo.getId());
            ImageView userPic = (ImageView) userInfoDialog.findViewById(R.id.pic);
            TextView userName = (TextView) userInfoDialog.findViewById(R.id.user_name);
            TextView userNameKana = (TextView) userInfoDialog.findViewById(R.id.user_name_kana);
            ImageView balloonIcon = (ImageView) userInfoDialog.findViewById(R.id.balloon_icon);
            TextView mail = (TextView) userInfoDialog.findViewById(R.id.mail);
            TextView tel = (TextView) userInfoDialog.findViewById(R.id.tel);

            if (roundedBitmapDrawable != null) {
                userPic.setImageDrawable(roundedBitmapDrawable);
            } else {
                userPic.setImageResource(R.drawable.defalut_one_image);
            }
            userName.setText(userInfo.getName());
            userNameKana.setText(userInfo.getKana());

            // One-to-one talks hide the chat balloon; in other talks, the balloon opens or creates
            // a one-to-one talk with this user.
            if (talkType.equals("one_to_one")) {
                balloonIcon.setVisibility(View.GONE);

            } else {
                balloonIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Searches the stored talks for a one_to_one talk whose member list equals
                        // this user id exactly. The first match is opened through the app's
                        // open_talk URI with ACTION_ALL_APPS, then the card is closed and the
                        // current list activity is finished.
                        List<TalkInfo> talkInfoList = dataBaseHelper.selectAll(TalkInfo.class);
                        boolean talkEnabled = false;
                        for (TalkInfo talkInfo : talkInfoList) {
                            if (talkInfo.getType().equals("one_to_one") &&
                                    talkInfo.getMemberList().equals(userId)) {
                                Uri uri = Uri.parse(
                                        "sppmBizApps.BizChat://launch/open_talk?talk_id=" + talkInfo.getId()
                                );
                                Intent intent = new Intent(Intent.ACTION_ALL_APPS, uri);
                                mContext.startActivity(intent);
                                userInfoDialog.dismiss();
                                talkEnabled = true;
                                ((CommentListActivity)mContext).finish();
                                break;
                            }
                        }
                        if (talkEnabled) {
                            return;
                        }
                        // When no such talk is stored, a confirmation dialog offers to create one.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
                        dialogBuilder.setTitle(R.string.create_talk_dialog_title);
                        dialogBuilder.setMessage(mContext.getString(R.string.create_talk_dialog_message, userInfo.getName()));
                        dialogBuilder.setPositiveButton(
                                R.string.dialog_confirm_btn,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        // The Handler is made here on the UI thread, so the worker
                                        // thread below can post dialog and toast updates back to
                                        // it.
                                        final ProgressDialog progress = new ProgressDialog(mContext);
                                        progress.setMessage(mContext.getString(R.string.create_talk_progress_message));
                                        progress.show();
                                        final Handler handler = new Handler();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The create request runs synchronously on the
                                                // worker thread, with the user's name as the talk
                                                // name, their id as the member and one_to_one as the
                                                // type.
                                                PostCreateTalkLoader loader = new PostCreateTalkLoader(mContext,
                                                        userInfo.getName(), userId, "one_to_one");
                                                final PostResult result = loader.loadInBackground();
                                                if (!result.isResultOK(mContext)) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progress.cancel();
                                                            Utils.showToast(mContext,
                                                                    result.getErrorMessage());
                                                        }
                                                    });
                                                    // resultInvalidErrorProcess runs on the worker
                                                    // thread right after the toast is posted, not inside
                                                    // the posted runnable.
                                                    ResultUtils.resultInvalidErrorProcess(mContext, result);
                                                } else {
                                                    CreateTalkResponse response =
                                                            new Gson().fromJson(result.getResult(), CreateTalkResponse.class);
                                                    TalkInfo talkInfo = response.getTalk();

                                                    TalkInfo existingTalk =
                                                            dataBaseHelper.selectById(TalkInfo.class, talkInfo.getId());
                                                    // The new talk is stored only if its id is not
                                                    // already in the table, with its member list set to
                                                    // the single user id so the search above finds it
                                                    // next time.
                                                    if (existingTalk == null) {
                                                        talkInfo.setMemberList(userId);
                                                        dataBaseHelper.insert(TalkInfo.class, talkInfo);
                                                    }

                                                    // The new CommentListActivity is started from the
                                                    // worker thread, while dismissing the card and the
                                                    // progress dialog is posted to the UI thread.
                                                    Intent intent = new Intent(mContext, CommentListActivity.class);
                                                    intent.putExtra("talkId", response.getTalk().getId());

                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            userInfoDialog.dismiss();
                                                            progress.cancel();
                                                        }
                                                    });
                                                    mContext.startActivity(intent);
                                                }
                                            }
                                        }).start();
                                    }
                                }
                        );
                        dialogBuilder.setNegativeButton(
                                R.string.dialog_cancel_btn,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }
                        );

                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                });
            }
            mail.setText(userInfo.getEmail());
            tel.setText(userInfo.getTel());
            userInfoDialog.show();
        }
    }

    /**
     * 送信失敗の場合クリックするメニューの設定
     * @param commentInfo 送信失敗したコメント
     */
    private void showReSendMenu(final CommentInfo commentInfo) {
        // 再送メニュー表示
        final ArrayList<String> rows = new ArrayList<>();
        // Row order matters: the click switch below treats position 0 as delete and position 1 as
        // resend.
        rows.add(mContext.getString(R.string.delete));
        rows.add(mContext.getString(R.string.send_again));

        ListView lv = new ListView(mContext);
        final AlertDialog menu = new AlertDialog.Builder(mContext).setView(lv).create();
        lv.setAdapter(new ArrayAdapter(mContext, android.R.layout.simple_list_item_1, rows));
        lv.setScrollingCacheEnabled(false);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> items, View view, int position, long id) {
                // The menu closes before the chosen action runs.
                menu.cancel();
                switch (position) {
                    case 0:
                        // 削除
                        if (commentInfo.getFile_info() != null) {
                            // File comments are deleted by matching the stored file_info column
                            // against the Gson JSON of this comment's FileInfo, so a row matches
                            // only if its stored JSON is identical. Other comments are deleted by
                            // id, and either way the list is told to update through the broadcast.
                            dataBaseHelper.delete(CommentInfo.class, "file_info = ?",
                                    new String[]{new Gson().toJson(commentInfo.getFile_info())});
                        } else {
                            dataBaseHelper.delete(CommentInfo.class, "id = ?",
                                    new String[]{commentInfo.getId()});
                        }
                        mContext.sendBroadcast(new Intent("comment_list_update"));
                        break;
                    // Resend depends on the content: a file is uploaded again from its
                    // files-directory path and type; a stamp is marked SENDING and saved before
                    // sendStamp; text is reloaded from the database by id and the saved copy is
                    // passed to sendMessage.
                    case 1:
                        // 再送
                        if (commentInfo.getFile_info() != null) {
                            FileInfo fileInfo = commentInfo.getFile_info();
                            ((CommentListActivity) mContext).uploadFile(mContext.getFilesDir().getPath()
                                    + "/" + fileInfo.getName(), fileInfo.getType());
                        } else if (!TextUtils.isEmpty(commentInfo.getStamp_id())) {
                            commentInfo.setStatus(Constant.CommentStatus.SENDING.code());
                            dataBaseHelper.updateById(CommentInfo.class, commentInfo, commentInfo.getId());
                            ((CommentListActivity) mContext).sendStamp(commentInfo);
                        } else {
                            CommentInfo savedCommentInfo = dataBaseHelper.selectById(CommentInfo.class, commentInfo.getId());
                            ((CommentListActivity) mContext).sendMessage(savedCommentInfo);
                        }
                        break;
                    default:
                        return;
                }
            }
        });
        menu.show();
    }

    /**
     * Measures the view and each view in the list with no size limit, and returns true only when
     * the view is strictly wider than their summed widths. An empty list sums to 0, so any view
     * with a positive width wins. measure overwrites each view's measured size.
     */
    private boolean compareWidth(View view, List<View> compareList) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int compareWidth = 0;
        for (View compareView : compareList) {
            compareView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            compareWidth += compareView.getMeasuredWidth();
        }
        return view.getMeasuredWidth() > compareWidth;
    }

    /**
     * Moves the current user's id to index 0, in place, when it is present. remove(Object) drops
     * only the first occurrence, so [b, me, c] becomes [me, b, c].
     */
    private void myIdMoveTop(List<String> list) {
        if (list.indexOf(BizchatApplication.getBaseInfo(mContext).getUserId()) != -1) {
            list.remove(BizchatApplication.getBaseInfo(mContext).getUserId());
            list.add(0, BizchatApplication.getBaseInfo(mContext).getUserId());
        }
    }

    /**
     * コメントの宛先ユーザー設定 & 表示
     * @param destinationTable 宛先設定部分のレイアウト
     * @param destinationFoldingIcon 宛先リストの折り畳みアイコン
     * @param userList 宛先ユーザーIDのリスト
     * @param showDestinationCount 1行に表示する宛先の数
     */
    private void setDestinationUser(
            final TableLayout destinationTable, final ImageView destinationFoldingIcon,
            List<String> userList, int showDestinationCount
    ) {
        // The table is cleared and one empty row is inflated first, so the loop always has a last
        // row to fill.
        destinationTable.removeAllViews();

        ((Activity)mContext).getLayoutInflater().inflate(
                R.layout.destination_user_table_raw, destinationTable
        );
        for (final String userId : userList) {
            ViewGroup tr = (ViewGroup) destinationTable.getChildAt(destinationTable.getChildCount() - 1);
            tr.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT
            ));

            // Each id goes into the last row, and a new row is inflated first when that row
            // already holds showDestinationCount chips. With a count of 2, ids a, b and c give
            // rows [a, b] and [c]; with a count of 1, each id gets its own row.
            if (tr.getChildCount() >= showDestinationCount) {
               ((Activity)mContext).getLayoutInflater().inflate(
                       R.layout.destination_user_table_raw, destinationTable
               );
               tr = (ViewGroup) destinationTable.getChildAt(destinationTable.getChildCount() - 1);
               tr.setLayoutParams(new TableRow.LayoutParams(
                       TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT
               ));
            }

            ((Activity)mContext).getLayoutInflater().inflate(R.layout.destination_button, tr);
            // The chip just inflated is the row's last child. Its delete button is hidden and its
            // name is shrunk to 10sp on one line, so it only displays the recipient.
            final FrameLayout addUser = (FrameLayout) tr.getChildAt(tr.getChildCount() - 1);
            addUser.findViewById(R.id.delete_button).setVisibility(View.GONE);
            ((TextView) addUser.findViewById(R.id.user_name)).setTextSize(10);
            ((TextView) addUser.findViewById(R.id.user_name)).setMaxLines(1);

            // The literal id ALL is shown as @ALL in the service color, without any user lookup.
            if (userId.equals("ALL")) {
                // 全員
                ((TextView) addUser.findViewById(R.id.user_name)).setTextColor(
                        ResourcesCompat.getColor(mContext.getResources(), R.color.service_color, null)
                );
                ((TextView) addUser.findViewById(R.id.user_name)).setText("@" + userId);

            } else {
                // A mention of the current user gets the same service color as ALL, and its name
                // is then resolved like any other id.
                if (BizchatApplication.getBaseInfo(mContext).getUserId().equals(userId)) {
                    // 自分をメンションした時
                    ((TextView) addUser.findViewById(R.id.user_name)).setTextColor(
                            ResourcesCompat.getColor(mContext.getResources(), R.color.service_color, null)
                    );
                }
                // Names come from the local UserInfo table, and a missing user is fetched on a
                // worker thread. A failed fetch shows @ plus the raw id; a successful one shows @
                // plus the display name and stores the user so later rows find it locally. Until
                // the fetch finishes, the chip keeps the name text from its inflated layout.
                UserInfo u = dataBaseHelper.selectById(UserInfo.class, userId);
                if (u == null) {
                    final Handler handler = new Handler();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final PostGetUserDetailLoader loader = new PostGetUserDetailLoader(mContext, userId);
                            final PostResult result = loader.loadInBackground();
                            if (!result.isResultOK(mContext)) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TextView) addUser.findViewById(R.id.user_name)).setText("@" + userId);
                                    }
                                });
                            } else {
                                final UserInfo info = new Gson().fromJson(result.getResult(), GetUserDetailResponse.class).getUser();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TextView) addUser.findViewById(R.id.user_name)).setText("@" + info.getDisp());
                                    }
                                });
                                // The insert runs on the worker thread after the label update has
                                // been posted to the UI thread.
                                dataBaseHelper.insert(UserInfo.class, info);
                            }
                        }
                    }).start();
                } else {
                    ((TextView) addUser.findViewById(R.id.user_name)).setText("@" + u.getDisp());
                }
            }
        }

        // Folding applies only when there are at least two rows, and row 0 always stays shown;
        // with a single row, the icon is left as it was.
        if (destinationTable.getChildCount() > 1) {
            // 宛先が複数行の場合の折り畳みアイコン設定
            destinationFoldingIcon.setImageDrawable(ResourcesCompat.getDrawable(
                    mContext.getResources(), R.drawable.ic_expand_less_black_36dp, null
            ));
            destinationFoldingIcon.setAdjustViewBounds(true);
            destinationFoldingIcon.setOnClickListener(new CommentItemClickListener() {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    // isVisible is true when row 1 is currently hidden, meaning the tap should
                    // expand: rows 1 onward become VISIBLE and the icon switches to expand_less.
                    // Otherwise those rows become GONE and the icon switches to expand_more.
                    if (destinationTable.getChildCount() > 1) {
                        boolean isVisible = destinationTable.getChildAt(1).getVisibility() != View.VISIBLE;
                        if (isVisible) {
                            destinationFoldingIcon.setImageDrawable(ResourcesCompat.getDrawable(
                                    mContext.getResources(), R.drawable.ic_expand_less_black_36dp, null
                            ));
                        } else {
                            destinationFoldingIcon.setImageDrawable(ResourcesCompat.getDrawable(
                                    mContext.getResources(), R.drawable.ic_expand_more_black_36dp, null
                            ));
                        }

                        for (int i = 1; i < destinationTable.getChildCount(); i++) {
                            if (isVisible) {
                                destinationTable.getChildAt(i).setVisibility(View.VISIBLE);
                            }  else {
                                destinationTable.getChildAt(i).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
            destinationFoldingIcon.setVisibility(View.VISIBLE);

            // When the last row is showing, this simulated tap collapses rows 1 onward and sets
            // expand_more, so multi-row recipient lists start folded. performClick also runs the
            // base listener, which hides the keyboard.
            if (destinationTable.getChildAt(destinationTable.getChildCount() - 1).getVisibility() == View.VISIBLE) {
                destinationFoldingIcon.performClick();
            }
        }
    }

    /**
     * Makes the text view visible and sets link movement so tappable spans respond; callers add
     * link detection and their own handlers afterwards.
     */
    private void setComment(TextView textView, String comment) {
        textView.setVisibility(View.VISIBLE);
        textView.setText(comment);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows nothing but the bare view when the file is absent; setFileInit calls it again after a
     * download saves the file. Glide loads the local file, and a tap opens PreviewActivity with
     * the path, the static current talk id and the comment id.
     */
    private void setImgThumbnail(final ImageView imageView, final CommentInfo commentInfo, FileInfo fileInfo) {
        final String filePath = mContext.getFilesDir().getPath() + "/" + fileInfo.getName();
        imageView.setVisibility(View.VISIBLE);
        if (new File(filePath).exists()) {
            try {
                Glide.with(mContext)
                        .load(filePath)
                        .centerCrop()
                        .crossFade()
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imageView);
            } catch (IllegalArgumentException e) {
                // Glide.with throws IllegalArgumentException when the activity is already
                // destroyed; catching it lets the row finish binding and still attach its tap
                // handler.
                e.printStackTrace();
            }
            imageView.setOnClickListener(new CommentItemClickListener() {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    Intent openImage = new Intent(mContext, PreviewActivity.class);
                    openImage.putExtra("file_path", filePath);
                    openImage.putExtra("talkId", CommentListActivity.talkId);
                    openImage.putExtra("comment_id", commentInfo.getId());
                    mContext.startActivity(openImage);
                }
            });
        }
    }
    private void setSound (final ImageView imageView, final FileInfo fileInfo) {
        final String filePath = mContext.getFilesDir().getPath() + "/" + fileInfo.getName();
        imageView.setVisibility(View.VISIBLE);
        if (new File(filePath).exists()) {
            // 音声サムネイル
            try {
                Glide.with(mContext)
                        .load(R.drawable.play)
                        .centerCrop()
                        .crossFade()
                        .fitCenter()
                        .override(WIDTH, HEIGHT)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imageView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            imageView.setOnClickListener(new CommentItemClickListener() {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    try {
                        Intent openAudio = new Intent(android.content.Intent.ACTION_VIEW);
                        File file = new File(filePath);
                        openAudio.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Uri uri = FileUtils.getFileUri(mContext, file);
                        openAudio.setDataAndType(uri, "audio/*");
                        mContext.startActivity(openAudio);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Utils.showToast(mContext, mContext.getString(R.string.media_can_not_play));
                    }
                }
            });
        }
    }
    private void setVideo(final ImageView imageView, final CommentInfo commentInfo, final FileInfo fileInfo) {
        imageView.setVisibility(View.VISIBLE);
        final String filePath = mContext.getFilesDir().getPath() + "/" + fileInfo.getName();
        if (new File(filePath).exists()) {
            // 動画サムネイル
            try {
                Glide.with(mContext)
                        .load("")
                        .centerCrop()
                        .fitCenter()
                        .override(WIDTH, HEIGHT)
                        .placeholder(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.movie_play_button, null))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .crossFade()
                        .into(imageView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            imageView.setOnClickListener(new CommentItemClickListener() {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    try {
                        Intent openVideo = new Intent(android.content.Intent.ACTION_VIEW);
                        File file = new File(filePath);
                        openVideo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Uri uri = FileUtils.getFileUri(mContext, file);
                        openVideo.setDataAndType(uri, "video/*");
                        mContext.startActivity(openVideo);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Utils.showToast(mContext, mContext.getString(R.string.media_can_not_play));
                    }
                }
            });

            // The preview's path and stored name both add the _movie_thumbnail suffix to the
            // video's, so Utils.readImage finds what the fetch saved.
            final File file = new File(filePath + "_movie_thumbnail");
            final String fileName = fileInfo.getName() + "_movie_thumbnail";
            // When the preview is not saved yet, it is fetched as movie_thumbnail for this comment
            // on a worker thread, and after a successful save the UI thread sets it and redraws
            // the list. A failed fetch leaves only the play button, and the next draw of the row
            // tries again.
            if (!file.exists()) {
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final PostGetCmtFileLoader loader = new PostGetCmtFileLoader(
                                mContext, CommentListActivity.talkId, commentInfo.getId(),
                                "movie_thumbnail"
                        );
                        boolean isSaveSuccess = FileUtils.fileSavePrivateDecode(
                                mContext, fileName, loader.loadInBackground()
                        );
                        if (isSaveSuccess) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setBackground(new BitmapDrawable(
                                            mContext.getResources(),
                                            Utils.readImage(mContext, fileName)
                                    ));
                                    setNotifyOnChange(false);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }).start();
            } else {
                imageView.setBackground(new BitmapDrawable(mContext.getResources(), Utils.readImage(mContext, fileName)));
            }

        }
    }

    /**
     * Shows an existing file's document icon and attaches the preview/download menu, or hands a
     * missing file to setFileInit. The path and type are logged on every call.
     */
    private void setFile(ImageView imageView, FileInfo fileInfo, CommentInfo commentInfo) {
        String filePath = mContext.getFilesDir().getPath() + "/" + fileInfo.getName();
        LogUtils.i("SendFile", fileInfo.getType() + "：" + filePath);

        String ext = "";
        String fileName = fileInfo.getName();
        // The extension comes from getFileExtensionFromUrl first, then from the text after the
        // last dot when that yields nothing; no dot, or a dot only at position 0, leaves it empty.
        // For example, "minutes.DOCX" gives docx.
        if (!TextUtils.isEmpty(fileName)) {
            ext = MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase();
            if (ext.isEmpty()) {
                int dotPosition = fileName.lastIndexOf(".");
                ext = (dotPosition > 0 ? fileName.substring(dotPosition + 1).toLowerCase() : ext);
            }
        }

        // ファイル表示用
        String type = null;
        final File file = new File(filePath);

        imageView.setVisibility(View.VISIBLE);
        boolean setClickListener = true;
        // A missing file goes to setFileInit, which shows a download icon and fetches the file.
        if (!file.exists()) {
            // ファイルが無い場合、DL処理
            setFileInit(imageView, fileInfo, commentInfo);
        } else {
            // ファイル表示(mimetype)
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(ext);
            if (!TextUtils.isEmpty(type)) {
                if (type.contains("text/")) type = "text/*";
                switch (type) {
                    case "text/*":
                        imageView.setImageResource(R.drawable.txt);
                        break;
                    case "application/msword":
                        imageView.setImageResource(R.drawable.doc);
                        break;
                    case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                        imageView.setImageResource(R.drawable.docx);
                        break;
                    case "application/vnd.ms-excel":
                        imageView.setImageResource(R.drawable.xls);
                        break;
                    case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                        imageView.setImageResource(R.drawable.xlsx);
                        break;
                    case "application/vnd.ms-powerpoint":
                        imageView.setImageResource(R.drawable.ppt);
                        break;
                    case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                        imageView.setImageResource(R.drawable.pptx);
                        break;
                    case "application/pdf":
                        imageView.setImageResource(R.drawable.pdf);
                        break;
                    default:
                        imageView.setImageResource(R.drawable.file);
                        setClickListener = false;
                        break;
                }
            } else {
                imageView.setImageResource(R.drawable.file);
                setClickListener = false;
            }
            // The chosen type is copied to a final local so the anonymous tap listener can pass it
            // to showFileMenu.
            final String finalType = type;
            if (setClickListener) {
                imageView.setOnClickListener(new CommentItemClickListener() {
                    @Override
                    public void onClick(final View v) {
                        super.onClick(v);
                        showFileMenu(commentInfo, file, finalType);
                    }
                });
            }
        }
    }

    /**
     * Expects location as comma-separated values with latitude first and longitude second, and
     * needs more than two parts. For example, "10.5,20.5,x" has three parts and is used, while
     * "10.5,20.5" has only two, so no map is fetched and taps do nothing. A cached map image named
     * <comment id>_map in the files directory is shown directly.
     */
    private void setLocationMap(ImageView imageView, final String location, final String commentId) {
        imageView.setVisibility(View.VISIBLE);
        String filePath = mContext.getFilesDir().getPath() + "/" + commentId + "_map";
        if (new File(filePath).exists()) {
            try {
                Glide.with(mContext)
                        .load(mContext.getFilesDir().getPath() + "/" + commentId + "_map")
                        .centerCrop()
                        .fitCenter()
                        .override(WIDTH, HEIGHT)
                        .crossFade()
                        .into(imageView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            // Without a cached image, NetUtils saves one for the coordinates, and its callback
            // posts the Glide load to the UI thread through a Handler made here.
            // Double.parseDouble throws NumberFormatException if either of the first two parts is
            // not a number.
            String[] locationInfo = location.split(",");
            final Handler handler = new Handler();
            if (locationInfo.length > 2) {
                NetUtils.saveGoogleMapThumbnail(
                        Double.parseDouble(locationInfo[0]), Double.parseDouble(locationInfo[1]),
                        commentId, mContext,
                        new NetUtils.CallBack() {
                            @Override
                            public void doInBackground(final boolean result) {
                                if (result) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Glide.with(mContext)
                                                    .load(mContext.getFilesDir().getPath() + "/" +
                                                            commentId + "_map")
                                                    .centerCrop()
                                                    .fitCenter()
                                                    .override(WIDTH, HEIGHT)
                                                    .crossFade()
                                                    .into(imageView);
                                        }
                                    });
                                }
                            }
                        }
                );
            }
        }

        // A tap opens a geo: URI for the first two parts in the Google Maps app only; when no
        // activity resolves that intent, a toast appears instead.
        imageView.setOnClickListener(new CommentItemClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                String[] locationInfo = location.split(",");
                if (locationInfo.length > 2) {
                    Uri gmmIntentUri = Uri.parse("geo:" + locationInfo[0] + ", " + locationInfo[1] +
                            "?q=" + locationInfo[0] + ", " + locationInfo[1]);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(mapIntent);
                    } else {
                        Utils.showToast(mContext, mContext.getString(R.string.media_can_not_play));
                    }
                }
            }
        });
    }

    /**
     * Rejects stamp ids that resolve outside the files directory, leaving the view visible but
     * unset. A cached bitmap is shown at once as a STAMP_SIZE square; otherwise the stamp is
     * downloaded on a worker thread and saved under its id. Whenever the file exists, Glide then
     * loads it into the view at the same size.
     */
    private void setStamp (final ImageView imageView, final CommentInfo commentInfo) {
        imageView.setVisibility(View.VISIBLE);
        if (!isInFilesDir(commentInfo.getStamp_id())) {
            return;
        }
        final String filePath = mContext.getFilesDir().getPath() + "/" + commentInfo.getStamp_id();

        // 保存済みのスタンプ画像読込
        final Bitmap[] stamp = {Utils.readImageBitmap(mContext, commentInfo.getStamp_id())};

        // 画像データバッファが無い場合
        if (stamp[0] == null) {
            // The stamp id is split on "-", and its first two parts identify the stamp in the
            // request; for example, "a-b" sends a and b.
            final String[] data = commentInfo.getStamp_id().split("-");
            final Handler handler = new Handler();
            // The talk id is captured before the download so the UI step can tell whether the user
            // has switched talks in the meantime.
            final String beforeTalkId = CommentListActivity.talkId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // スタンプファイル取得API実行
                    final PostGetStampFileLoader loader = new PostGetStampFileLoader(
                            mContext, data[0], data[1]);
                    boolean isSaveSuccess = FileUtils.fileSavePrivateDecode(
                            mContext, commentInfo.getStamp_id(), loader.loadInBackground());
                    if (isSaveSuccess) {
                        // Assigns through the one-element array because locals captured by the
                        // anonymous classes must be effectively final.
                        stamp[0] = ThumbnailUtils.extractThumbnail(Utils.readImage(mContext, commentInfo.getStamp_id()), STAMP_SIZE, STAMP_SIZE);
                        // 処理終了通知
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // トークIDが変わったら何もしない
                                if (TextUtils.isEmpty(CommentListActivity.talkId) ||
                                        "".equals(CommentListActivity.talkId)) {
                                    return;
                                } else {
                                    if (!beforeTalkId.equals(CommentListActivity.talkId)) {
                                        return;
                                    }
                                }
                                // Reached only when the talk id captured before the download still
                                // equals the current, non-empty one; otherwise the result is
                                // dropped, since the view may now show a row from another talk.
                                imageView.setImageBitmap(stamp[0]);
                                setNotifyOnChange(false);
                                notifyDataSetChanged();

                                GlideDrawableImageViewTarget imageViewTarget =
                                        new GlideDrawableImageViewTarget(imageView);
                                imageViewTarget.onStart();
                                try {
                                    Glide.with(mContext)
                                            .load(filePath)
                                            .centerCrop()
                                            .crossFade()
                                            .fitCenter()
                                            .override(STAMP_SIZE, STAMP_SIZE)
                                            .placeholder(null)
                                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                            .into(imageViewTarget);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        stamp[0] = null;
                    }
                }
            }).start();
        } else {
            imageView.setImageBitmap(ThumbnailUtils.extractThumbnail(stamp[0], STAMP_SIZE, STAMP_SIZE));
            stamp[0] = null;
        }

        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(imageView);
        // Runs right after the branch above: when a fresh download has not saved the file yet,
        // this is skipped and the posted UI step loads it instead.
        if (new File(filePath).exists()) {
            try {
                Glide.with(mContext)
                        .load(filePath)
                        .centerCrop()
                        .crossFade()
                        .fitCenter()
                        .override(STAMP_SIZE, STAMP_SIZE)
                        .placeholder(null)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imageViewTarget);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the error drawable, and a tap starts FileUtils.downloadFile for this comment with no
     * callback, so nothing here reacts when that download ends.
     */
    private void setFileError(ImageView view, final FileInfo fileInfo, final CommentInfo commentInfo) {
        view.setVisibility(View.VISIBLE);
        Glide.with(mContext)
                .load(R.drawable.error)
                .centerCrop()
                .fitCenter()
                .override(WIDTH, HEIGHT)
                .crossFade()
                .into(view);
        view.setOnClickListener(new CommentItemClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                FileUtils.downloadFile(fileInfo.getName(), commentInfo.getTalk_id(), commentInfo.getId(), mContext, null);
            }
        });
    }

    /**
     * Shows a type-specific placeholder while the file is missing, and downloads it on a worker
     * thread with a null file type, saving it privately under its name. For pictures, sound and
     * video, a successful save re-runs setImgThumbnail, setSound or setVideo on the UI thread. A
     * tap does the same, which takes effect only once the file exists.
     */
    private void setFileInit(final ImageView imageView, final FileInfo fileInfo, final CommentInfo commentInfo) {
        imageView.setVisibility(View.VISIBLE);
        final String filePath = mContext.getFilesDir().getPath() + "/" + fileInfo.getName();

        // 画像/動画/音声/その他のthumbnailサイズが違う
        if ("img_thumbnail".equals(fileInfo.getType()) ||
                "img_original".equals(fileInfo.getType()) ||
                "image".equals(fileInfo.getType())) {
            // 画像
            try {
                Glide.with(mContext)
                        .load(filePath)
                        .centerCrop()
                        .placeholder(R.drawable.picture)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .crossFade()
                        .into(imageView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Only a missing file starts the download; Glide has already been pointed at the path
            // above.
            File file = new File(filePath);
            if (!file.exists()) {
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final PostGetCmtFileLoader loader = new PostGetCmtFileLoader(
                                mContext, CommentListActivity.talkId, commentInfo.getId(), null);
                        boolean isSaveSuccess = FileUtils.fileSavePrivateDecode(
                                mContext, fileInfo.getName(), loader.loadInBackground()
                        );
                        if (isSaveSuccess) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 画像サムネイル
                                    setImgThumbnail(imageView, commentInfo, fileInfo);
                                }
                            });
                        }
                    }
                }).start();
            }

            // Tapping before the download finishes calls setImgThumbnail, which shows nothing new
            // until the file is saved.
            imageView.setOnClickListener(new CommentItemClickListener() {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    setImgThumbnail(imageView, commentInfo, fileInfo);
                }
            });

        } else if ("sound".equals(fileInfo.getType())) {
            // 音声
            try {
                Glide.with(mContext)
                        .load(filePath)
                        .centerCrop()
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .placeholder(R.drawable.voice)
                        .override(WIDTH, HEIGHT)
                        .crossFade()
                        .into(imageView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            File file = new File(filePath);
            if (!file.exists()) {
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final PostGetCmtFileLoader loader = new PostGetCmtFileLoader(
                                mContext, CommentListActivity.talkId, commentInfo.getId(), null);
                        boolean isSaveSuccess = FileUtils.fileSavePrivateDecode(
                                mContext, fileInfo.getName(), loader.loadInBackground()
                        );
                        if (isSaveSuccess) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 音声サムネイル
                                    setSound(imageView, fileInfo);
                                }
                            });
                        }
                    }
                }).start();
            }
            imageView.setOnClickListener(new CommentItemClickListener() {
                @Override
                public void onClick(final View view) {
                    super.onClick(view);
                    setSound(imageView, fileInfo);
                }
            });

        } else if ("movie_thumbnail".equals(fileInfo.getType()) ||
                "movie".equals(fileInfo.getType())) {
            // 動画
            try {
                Glide.with(mContext)
                        .load(filePath)
                        .centerCrop()
                        .fitCenter()
                        .override(WIDTH, HEIGHT)
                        .placeholder(R.drawable.movie)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .crossFade()
                        .into(imageView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            File file = new File(filePath);
            if (!file.exists()) {
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final PostGetCmtFileLoader loader = new PostGetCmtFileLoader(
                                mContext, CommentListActivity.talkId, commentInfo.getId(), null);
                        boolean isSaveSuccess = FileUtils.fileSavePrivateDecode(
                                mContext, fileInfo.getName(), loader.loadInBackground()
                        );
                        if (isSaveSuccess) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 動画サムネイル
                                    setVideo(imageView, commentInfo, fileInfo);
                                }
                            });
                        }
                    }
                }).start();
            }
            imageView.setOnClickListener(new CommentItemClickListener() {
                @Override
                public void onClick(final View view) {
                    super.onClick(view);
                    setVideo(imageView, commentInfo, fileInfo);
                }
            });
        } else {
            // ファイル
            try {
                String ext = "";
                String fileName = fileInfo.getName();
                if (!TextUtils.isEmpty(fileName)) {
                    ext = MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase();
                    if (ext.isEmpty()) {
                        int dotPosition = fileName.lastIndexOf(".");
                        ext = (dotPosition > 0 ? fileName.substring(dotPosition + 1).toLowerCase() : ext);
                    }
                }
                // ファイル表示用
                String type = null;

                MimeTypeMap mime = MimeTypeMap.getSingleton();
                type = mime.getMimeTypeFromExtension(ext);
                if (!TextUtils.isEmpty(type)) {
                    if (type.contains("text/")) type = "text/*";
                    switch (type) {
                        case "text/*":
                            imageView.setImageResource(R.drawable.dl_txt);
                            break;
                        case "application/msword":
                            imageView.setImageResource(R.drawable.dl_doc);
                            break;
                        case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                            imageView.setImageResource(R.drawable.dl_docx);
                            break;
                        case "application/vnd.ms-excel":
                            imageView.setImageResource(R.drawable.dl_xls);
                            break;
                        case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                            imageView.setImageResource(R.drawable.dl_xlsx);
                            break;
                        case "application/vnd.ms-powerpoint":
                            imageView.setImageResource(R.drawable.dl_ppt);
                            break;
                        case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                            imageView.setImageResource(R.drawable.dl_pptx);
                            break;
                        case "application/pdf":
                            imageView.setImageResource(R.drawable.dl_pdf);
                            break;
                        default:
                            imageView.setImageResource(R.drawable.file);
                            imageView.setColorFilter(android.R.color.white, PorterDuff.Mode.SRC_IN);
                            break;
                    }
                } else {
                    imageView.setImageResource(R.drawable.file);
                    imageView.setColorFilter(android.R.color.white, PorterDuff.Mode.SRC_IN);
                }
                imageView.setOnClickListener(new CommentItemClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ファイル表示用のアイコンに切り替える
                        setFile(imageView, fileInfo, commentInfo);
                    }
                });

                // The Handler is made on the UI thread so the download callback can post setFile
                // back to it.
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.downloadFilePrivate(fileName, commentInfo.getTalk_id(), commentInfo.getId(), mContext, new FileUtils.CallBack() {
                            @Override
                            public void downloadFileCallback(boolean result, String name) {
                                // A failed download is not retried here (setFile would start it
                                // again); a tap on the file tries again.
                                if (result) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // ファイル
                                            setFile(imageView, fileInfo, commentInfo);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }).start();
            } catch (Exception e) {
                // Any exception while choosing the icon or starting the download is printed, and
                // the row keeps whatever it currently shows.
                e.printStackTrace();
            }
        }
    }

    /**
     * Offers two actions in this order: preview opens the file in another app by its MIME type,
     * and download runs FileUtils.downloadFile for this comment and shows the file name in a toast
     * on success.
     */
    private void showFileMenu(final CommentInfo commentInfo, final File file, final String type) {
        // The file stays private: other apps open it through the FileProvider URI and its grants.
        file.setReadable(true, true);
        file.setWritable(true, true);

        // ファイルメニュー表示
        final ArrayList<String> rows = new ArrayList<>();
        rows.add(mContext.getString(R.string.preview));
        rows.add(mContext.getString(R.string.download));

        ListView lv = new ListView(mContext);
        final AlertDialog menu = new AlertDialog.Builder(mContext).setView(lv).create();
        lv.setAdapter(new ArrayAdapter(mContext, android.R.layout.simple_list_item_1, rows));
        lv.setScrollingCacheEnabled(false);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> items, View view, int position, long id) {
                menu.cancel();
                switch (position) {
                    case 0:
                        // 開く
                        Intent openFile = new Intent(android.content.Intent.ACTION_VIEW);
                        // Preview does nothing when type is empty. setFile attaches this menu only
                        // for recognised types, so a type is present whenever the menu comes from
                        // there.
                        if (!TextUtils.isEmpty(type)) {
                            openFile.setDataAndType(
                                    FileUtils.getFileUri(mContext, file), type);
                            openFile.addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if (openFile.resolveActivity(mContext.getPackageManager()) != null) {
                                mContext.startActivity(openFile);
                            } else {
                                Utils.showToast(mContext, mContext.getString(R.string.media_can_not_play));
                            }
                        }
                        break;

                    case 1:
                        // ダウンロード
                        final Handler handler = new Handler();
                        // The Handler is created on the UI thread so the download callback can
                        // post the completion toast back to it.
                        FileUtils.downloadFile(file.getName(), commentInfo.getTalk_id(), commentInfo.getId(), mContext, new FileUtils.CallBack() {
                            @Override
                            public void downloadFileCallback(boolean result, final String fileName) {
                                if (result) {
                                    // ダウンロード完了
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.showToast(mContext, mContext.getString(R.string.file_download_completed, fileName));
                                        }
                                    });
                                }
                            }
                        });
                        break;

                    default:
                        return;
                }
            }
        });
        menu.show();
    }

    /**
     * Base for tap listeners that hides the soft keyboard through CommentListActivity; subclasses
     * call super.onClick before their own action. The cast means the adapter's context must be
     * that activity.
     */
    private abstract class CommentItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((CommentListActivity)mContext).hideKeyboard();
        }
    }
}
