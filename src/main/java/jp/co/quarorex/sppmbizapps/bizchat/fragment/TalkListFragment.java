/*
 * Lists the talks stored in the local database and keeps them in step with the server. onResume
 * first redraws from the database, then queues a sync on a single shared worker thread. The sync
 * fetches the talk list and inserts unseen talks along with their image, members and new users. It
 * updates changed talks while keeping their local-only fields, refetches members when the stored
 * count looks wrong, then deletes talks and their comments that the server no longer returns.
 * refreshList re-queries visible talks on the UI thread and refills the adapter's list.
 * dataBaseHelper is used from both the worker thread and the UI thread.
 */
package jp.co.quarorex.sppmbizapps.bizchat.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.adapter.TalkListAdapterForTalkListFragment;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.BaseInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetMemberListLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetTalkImgLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetTalkListLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetUserImgLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetMemberListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetTalkListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.FileUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

public class TalkListFragment extends Fragment {

    /** Runs one sync at a time, so each fetches the list after the one before has stored its result. */
    private static final ExecutorService SYNC_EXECUTOR = Executors.newSingleThreadExecutor();

    @Bind(R.id.talk_list)
    ListView talkListView;

    private TalkListAdapterForTalkListFragment talkListAdapter;
    /**
     * Cleared and refilled only inside refreshList's UI-thread runnable, so the adapter sees every
     * change on the main thread.
     */
    private List<TalkInfo> talkInfoList = new ArrayList<>();
    private DateBaseHelper dataBaseHelper;
    /**
     * Cancelled either when a sync finishes or when refreshList finds at least one talk, whichever
     * comes first.
     */
    private ProgressDialog mProgress;

    /**
     * Captured in onCreateView and read by the background runnables, which run after the view
     * exists.
     */
    private Context mSelf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSelf = getContext();

        View root = inflater.inflate(R.layout.fragment_talk_list, container, false);
        // get controls
        ButterKnife.bind(this, root);
        // init database
        dataBaseHelper = Utils.openDataBaseHelper(mSelf, "on".equals(BizchatApplication.getBaseInfo(mSelf).getFlgEncryption()));
        // init talk list
        talkListAdapter = new TalkListAdapterForTalkListFragment(getActivity(), talkInfoList);
        talkListView.setAdapter(talkListAdapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the stored talks at once, then lets the queued sync update the database and redraw
        // when it finishes.
        refreshList();
        refresh();
    }

    public void refresh() {
        // Returns immediately. All network and database work runs later on the shared executor
        // thread, one sync after another.
        SYNC_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // loadInBackground is called directly here, so the network request blocks this
                // worker thread rather than the UI.
                PostResult talkResult = new PostGetTalkListLoader(mSelf).loadInBackground();
                // On failure only the shared error handler runs; the database and the list stay as
                // they were.
                if (!talkResult.isResultOK(mSelf)) {
                    ResultUtils.resultInvalidErrorProcess(mSelf, talkResult);
                } else {
                    Gson gson = new Gson();
                    java.lang.reflect.Type listType = new TypeToken<List<GetTalkListResponse>>() {
                    }.getType();
                    List<GetTalkListResponse> talksList = gson.fromJson(talkResult.getResult(), listType);
                    // Gson returns null for an empty body, in which case nothing is synced and no
                    // talk is deleted.
                    if (talksList != null) {
                        // Collects the id of every talk in the response, including skipped ones;
                        // the deletion pass keeps exactly these ids.
                        List<String> exsitIds = new ArrayList<>();
                        for (GetTalkListResponse getTalkListResponse : talksList) {
                            final TalkInfo talkInfo = getTalkListResponse.getTalk();
                            exsitIds.add(talkInfo.getId());

                            // 取得したトークがDBに存在しない場合
                            TalkInfo talkExist = dataBaseHelper.selectById(TalkInfo.class, talkInfo.getId());
                            // Talk is new to the database: store its image, fetch its members,
                            // then insert it.
                            if (talkExist == null) {
                                // トーク画像情報を保存
                                PostGetTalkImgLoader postGetTalkImgLoader = new PostGetTalkImgLoader(mSelf, talkInfo.getId());
                                // The image is saved as a private file named by the talk id,
                                // before the member fetch, so it stays even if that fetch fails.
                                FileUtils.fileSavePrivate(mSelf, talkInfo.getId(), postGetTalkImgLoader.loadInBackground());

                                // トークメンバー情報を取得
                                PostResult postResult = new PostGetMemberListLoader(mSelf, talkInfo.getId()).loadInBackground();
                                if (!postResult.isResultOK(mSelf)) {
                                    // Returning ends the whole run, not just this talk. Later
                                    // talks, the progress dialog, the redraw and the deletion pass
                                    // are all skipped until the next sync.
                                    return;
                                }
                                // A "false" body means no member data. The talk is then not
                                // inserted, so the next sync treats it as new again.
                                if (!"false".equals(postResult.getResult())) {
                                    Gson memberGson = new Gson();
                                    java.lang.reflect.Type memberListType = new TypeToken<List<GetMemberListResponse>>() {
                                    }.getType();
                                    List<GetMemberListResponse> memberListResponseList = memberGson.fromJson(postResult.getResult(), memberListType);

                                    List<String> members = new ArrayList<>();
                                    // メンバーIDを取得
                                    BaseInfo baseInfo = BizchatApplication.getBaseInfo(mSelf);
                                    List<UserInfo> userInfoList = new ArrayList<>();
                                    // Every member is checked. Only users missing from the
                                    // database are collected for insertion, and the own user is
                                    // stored too.
                                    for (GetMemberListResponse memberResponse : memberListResponseList) {
                                        final UserInfo user = memberResponse.getUser();
                                        // The member list leaves out the own user, which the
                                        // member-count check relies on.
                                        if (!baseInfo.getUserId().equals(user.getId())) {
                                            members.add(memberResponse.getUser().getId());
                                        }
                                        // ユーザー情報をDBに保存
                                        UserInfo userInfo = dataBaseHelper.selectById(UserInfo.class, user.getId());
                                        if (userInfo == null) {
                                            userInfoList.add(user);
                                            if (user.getFile_info() != null) {
                                                RoundedBitmapDrawable roundedImage = Utils.readRoundedImage(mSelf, user.getId());
                                                // Starts a separate thread per user. It runs outside
                                                // the single sync executor, so several image
                                                // downloads can overlap each other and later syncs.
                                                if (roundedImage ==null) {
                                                    //ユーザー画像情報を保存
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            PostGetUserImgLoader userImgLoader = new PostGetUserImgLoader(mSelf, user.getId());
                                                            FileUtils.fileSavePrivate(mSelf, user.getId(), userImgLoader.loadInBackground());
                                                        }
                                                    }).start();
                                                }
                                            }
                                        }
                                    }
                                    // Users are inserted as one batch after the loop; an empty
                                    // batch is skipped.
                                    if (userInfoList.size() > 0) {
                                        dataBaseHelper.insert(UserInfo.class, userInfoList);
                                    }

                                    // Member ids are joined into one string that the member-count
                                    // check later splits on commas.
                                    talkInfo.setMemberList(Utils.listToString(members));
                                    talkInfo.setVisible(1);
                                    // A new talk starts visible and not yet opened.
                                    talkInfo.setOpened(0);

                                    // トーク情報をDBに保存
                                    dataBaseHelper.insert(TalkInfo.class, talkInfo);
                                }
                            } else {
                                // 既に存在する場合、僅かに変更があるかどうか(若干不完全)
                                if (!talkExist.getModified().equals(talkInfo.getModified())
                                        || !talkExist.getLatest_comment_created().equals(talkInfo.getLatest_comment_created())
                                        || !talkExist.getUnread_cnt().equals(talkInfo.getUnread_cnt())) {

                                    // Server data replaces the row, but these fields exist only
                                    // locally and are copied from the stored talk so the update
                                    // keeps them.
                                    talkInfo.setMemberList(talkExist.getMemberList());
                                    // Any change on the server makes the talk visible again, even
                                    // if it was hidden locally.
                                    talkInfo.setVisible(1);
                                    talkInfo.setOpened(talkExist.getOpened());
                                    talkInfo.setTalk_user_read(talkExist.getTalk_user_read());
                                    talkInfo.setSaved_comment(talkExist.getSaved_comment());
                                    talkInfo.setSaved_to_user_id(talkExist.getSaved_to_user_id());
                                    dataBaseHelper.updateById(TalkInfo.class, talkInfo, talkInfo.getId());
                                } else {
                                    // メンバー数がおかしいかどうか（暫定的）
                                    if (talkExist.getMemberList() == null || (talkInfo.getMember_cnt() > 1 && (talkInfo.getMember_cnt() - 1) != talkExist.getMemberList().split(",").length)) {
                                        // トークメンバー情報を取得
                                        PostResult postResult = new PostGetMemberListLoader(mSelf, talkInfo.getId()).loadInBackground();
                                        // Reached when the stored member list is null or its size
                                        // disagrees with member_cnt minus one. For example,
                                        // member_cnt 4 with stored "a,b,c" splits to 3 and skips
                                        // the refetch, while stored "a,b" gives 2, not 3, and
                                        // lands here. With member_cnt 1 or less, only a null list
                                        // triggers it.
                                        if (!postResult.isResultOK(mSelf)) {
                                            return;
                                        }
                                        if (!"false".equals(postResult.getResult())) {
                                            Gson memberGson = new Gson();
                                            java.lang.reflect.Type memberListType = new TypeToken<List<GetMemberListResponse>>() {
                                            }.getType();
                                            List<GetMemberListResponse> memberListResponseList = memberGson.fromJson(postResult.getResult(), memberListType);

                                            List<String> members = new ArrayList<>();
                                            // メンバーIDを取得
                                            BaseInfo baseInfo = BizchatApplication.getBaseInfo(mSelf);
                                            List<UserInfo> userInfoList = new ArrayList<>();
                                            // Same member and user handling as for a new talk.
                                            for (GetMemberListResponse memberResponse : memberListResponseList) {
                                                final UserInfo user = memberResponse.getUser();
                                                if (!baseInfo.getUserId().equals(user.getId())) {
                                                    members.add(memberResponse.getUser().getId());
                                                }
                                                // ユーザー情報をDBに保存
                                                UserInfo userInfo = dataBaseHelper.selectById(UserInfo.class, user.getId());
                                                if (userInfo == null) {
                                                    userInfoList.add(user);
                                                    if (user.getFile_info() != null) {
                                                        RoundedBitmapDrawable roundedImage = Utils.readRoundedImage(mSelf, user.getId());
                                                        if (roundedImage ==null) {
                                                            //ユーザー画像情報を保存
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    PostGetUserImgLoader userImgLoader = new PostGetUserImgLoader(mSelf, user.getId());
                                                                    FileUtils.fileSavePrivate(mSelf, user.getId(), userImgLoader.loadInBackground());
                                                                }
                                                            }).start();
                                                        }
                                                    }
                                                }
                                            }
                                            if (userInfoList.size() > 0) {
                                                dataBaseHelper.insert(UserInfo.class, userInfoList);
                                            }

                                            talkInfo.setMemberList(Utils.listToString(members));
                                            // Unlike the changed-talk branch, this keeps the
                                            // stored visibility, so a hidden talk stays hidden.
                                            talkInfo.setVisible(talkExist.getVisible());
                                            talkInfo.setOpened(talkExist.getOpened());
                                            talkInfo.setTalk_user_read(talkExist.getTalk_user_read());
                                            talkInfo.setSaved_comment(talkExist.getSaved_comment());
                                            talkInfo.setSaved_to_user_id(talkExist.getSaved_to_user_id());
                                            // トーク情報をDBに保存
                                            dataBaseHelper.updateById(TalkInfo.class, talkInfo, talkInfo.getId());
                                        }
                                    }
                                }

                            }
                        }

                        // This code runs on the executor thread, so the dialog is cancelled
                        // through the UI thread.
                        if (mProgress != null && mProgress.isShowing()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgress.cancel();
                                }
                            });
                        }

                        // Redraws after all inserts and updates, before deletion; each deleted
                        // talk triggers another redraw.
                        refreshList();

                        // Skipped when the response was empty, which avoids an invalid "NOT IN ()"
                        // clause and leaves stored talks untouched.
                        if (!exsitIds.isEmpty()) {
                            StringBuilder placeholders = new StringBuilder();
                            // Builds one placeholder per id. Three ids give "id NOT IN (?,?,?)",
                            // with the ids passed as bound arguments.
                            for (int i = 0; i < exsitIds.size(); i++) {
                                if (i > 0) {
                                    placeholders.append(",");
                                }
                                placeholders.append("?");
                            }
                            String whereExist = "id NOT IN (" + placeholders.toString() + ")";
                            List<TalkInfo> talksNeedDelete = dataBaseHelper.select(TalkInfo.class, null, whereExist, exsitIds.toArray(new String[exsitIds.size()]), null, null, null);
                            if (talksNeedDelete.size() > 0) {
                                // Each stale talk has its row removed first, then every comment
                                // with that talk_id.
                                for (TalkInfo needDeleteTalk : talksNeedDelete) {
                                    //delete TalkInfo in database
                                    dataBaseHelper.delete(TalkInfo.class, "id=?", new String[]{needDeleteTalk.getId()});
                                    //delete CommentInfos in database
                                    dataBaseHelper.delete(CommentInfo.class, "talk_id=?", new String[]{needDeleteTalk.getId()});
                                    //refresh talk list
                                    refreshList();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Re-reads visible talks, newest latest_comment_created first, and refills the adapter's list
     * on the UI thread.
     */
    private void refreshList() {
        // Does nothing once the fragment has no activity, such as after detaching while a sync is
        // still running.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    talkInfoList.clear();
                    // Opens the helper if it is not open yet, with the same encryption flag as
                    // onCreateView.
                    if (dataBaseHelper == null)
                        dataBaseHelper = Utils.openDataBaseHelper(mSelf, "on".equals(BizchatApplication.getBaseInfo(mSelf).getFlgEncryption()));
                    talkInfoList.addAll(dataBaseHelper.select(TalkInfo.class, null, "visible > 0", null, "id", null, "latest_comment_created DESC"));
                    talkListAdapter.notifyDataSetChanged();

                    // An empty result leaves the dialog showing, so that the sync's own cancel can
                    // close it.
                    if (mProgress != null && mProgress.isShowing() && talkInfoList.size() > 0) {
                        mProgress.cancel();
                    }
                }
            });
        }
    }

    /**
     * Delegates to the adapter, which records the tapped talk.
     */
    public TalkInfo getClickedTalkInfo() {
        return talkListAdapter.getClickedTalkInfo();
    }
}
