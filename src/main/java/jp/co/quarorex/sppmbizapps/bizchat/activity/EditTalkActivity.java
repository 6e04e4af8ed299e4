/*
 * Shows and edits one talk, chosen by the "talkId" intent extra. onCreate fetches the member list
 * from the server on a worker thread and shows it through an adapter backed by memberInfoList,
 * with the talk name taken from the local database. Renaming, leaving and removing a member each
 * post a request on a new thread, share the one progress dialog mProgress, and push view changes
 * back through runOnUiThread. A successful request is written to the local database through
 * dataBaseHelper: a renamed talk row, a rebuilt member id list, or the talk and its comments
 * deleted. Back and the add entry open another activity and finish this one.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.adapter.UserListAdapter;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostDelMemberLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostEditTalkLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetMemberListLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.EditTalkResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetMemberListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.SystemUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

/**
 * As the adapter's EditTalkCallback, this activity receives delUser and gotoAddMemberView.
 */
public class EditTalkActivity extends FragmentActivity implements UserListAdapter.EditTalkCallback{

    /**
     * These views are filled by the generated binder when ButterKnife.bind runs in onCreate, so
     * they are null before that call.
     */
    @Bind(R.id.join_member_title)
    TextView joinMemberTitle;
    @Bind(R.id.member_list)
    ListView memberListView;
    @Bind(R.id.group_name)
    EditText groupNameView;
    @Bind(R.id.update)
    TextView updateBtn;
    @Bind(R.id.quit)
    ImageView quitBtn;

    private EditTalkActivity mSelf = EditTalkActivity.this;
    private DateBaseHelper dataBaseHelper;
    private List<UserInfo> memberInfoList = new ArrayList<>();
    private UserListAdapter userListAdapter;
    private String talkId;
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_talk);

        ButterKnife.bind(this);

        // Read once on the UI thread; the worker uses it to leave the current user out of the
        // shown members.
        final String myId = BizchatApplication.getBaseInfo(mSelf).getUserId();
        // Progress Dialog 作成
        mProgress = new ProgressDialog(mSelf);
        // 進捗を不定表示にする
        mProgress.setIndeterminate(true);
        // 画面外タップでキャンセルできないようにする
        mProgress.setCanceledOnTouchOutside(false);

        //DBヘルパー作成
        dataBaseHelper = Utils.openDataBaseHelper(mSelf,"on".equals(BizchatApplication.getBaseInfo(mSelf).getFlgEncryption()));
        // Null when the extra is absent; every request and database lookup on this screen is keyed
        // on it.
        talkId = getIntent().getStringExtra("talkId");

        // メンバー一覧を取得する
        mProgress.setMessage(getString(R.string.get_member_progress_message));
        mProgress.show();
        // Read before the worker starts, so the thread and the adapter share one snapshot. When no
        // local row exists it is null: the name stays empty, the edit controls stay enabled, and
        // no add entry is appended.
        final TalkInfo talkInfo = dataBaseHelper.selectById(TalkInfo.class, talkId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                PostGetMemberListLoader loader = new PostGetMemberListLoader(mSelf, talkId);
                PostResult result = loader.loadInBackground();
                // On failure only the dialog is closed and the error is handled; the list stays
                // empty and the title keeps 0.
                if (!result.isResultOK(mSelf)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.cancel();
                        }
                    });
                    ResultUtils.resultShowErrorProcess(mSelf,result);
                } else {
                    // The TypeToken keeps the generic element type, which a plain class literal
                    // cannot carry, so Gson builds GetMemberListResponse objects instead of maps.
                    Type listType = new TypeToken<List<GetMemberListResponse>>() {}.getType();
                    final List<GetMemberListResponse> responses =  new Gson().fromJson(result.getResult(), listType);
                    // 現在のメンバー数を表示
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The count is taken before filtering, so it includes the current
                            // user: three responses, one of them myId, give a title of 3 over a
                            // list of 2.
                            joinMemberTitle.setText(String.format(getString(R.string.join_member_title),responses.size()));
                        }
                    });

                    // Gathered here and added to the adapter's list on the UI thread below.
                    final List<UserInfo> members = new ArrayList<>();
                    for(GetMemberListResponse response : responses){
                        // Members are matched on the id string, so only the entry whose id equals
                        // myId is dropped.
                        if(!response.getUser().getId().equals(myId)){
                            members.add(response.getUser());
                        }
                    }
                    // talk_official・group・project以外の場合、追加ボタンのデータを追加する
                    if(talkInfo != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                groupNameView.setText(talkInfo.getName());
                            }
                        });
                        // For these three types the name becomes read-only, leaving and renaming
                        // are hidden, and no add entry is appended.
                        if("talk_official".equals(talkInfo.getType()) || "group".equals(talkInfo.getType()) || "project".equals(talkInfo.getType())){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateBtn.setVisibility(View.GONE);
                                    quitBtn.setVisibility(View.GONE);
                                    groupNameView.setEnabled(false);
                                    groupNameView.setFocusable(false);
                                    groupNameView.setCursorVisible(false);
                                    groupNameView.setKeyListener(null);
                                    groupNameView.setBackgroundColor(Color.TRANSPARENT);
                                }
                            });
                        } else {
                            // Placeholder row with id "addBtn", always appended after the real
                            // members; delUser skips it by that id when rebuilding the stored
                            // list.
                            UserInfo userInfo = new UserInfo();
                            userInfo.setId("addBtn");
                            members.add(userInfo);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The shared list is changed only here, on the UI thread, and
                            // notifyDataSetChanged follows so the ListView redraws before the
                            // dialog closes.
                            memberInfoList.addAll(members);
                            userListAdapter.notifyDataSetChanged();
                            mProgress.cancel();
                        }
                    });
                }
            }
        }).start();

        // アダプター設定
        userListAdapter = new UserListAdapter(mSelf, memberInfoList, talkInfo);
        // The adapter wraps memberInfoList itself, so later addAll and remove calls show on screen
        // after notifyDataSetChanged.
        memberListView.setAdapter(userListAdapter);
        // Shows 0 until the worker writes the real count.
        joinMemberTitle.setText(String.format(getString(R.string.join_member_title),0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        //タスクバーの色変更
        SystemUtils.setTaskBarColored(mSelf);
        //有効期限チェック
        SystemUtils.checkOutOfTime(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //ユーザー操作日時の保存
        SystemUtils.saveLastTime(this);
    }

    @Override
    public void onBackPressed() {
        // Back opens the comment list for the same talk instead of the default back step, and this
        // screen is finished.
        Intent intent = new Intent(mSelf, CommentListActivity.class);
        intent.putExtra("talkId", talkId);
        startActivity(intent);
        mSelf.finish();
    }
    /**
     * トーク名を変更する
     */
    @OnClick(R.id.update)
    public void updateGroupName() {
        // Sends the name currently in the field. On success, the local TalkInfo row is overwritten
        // with the talk returned by the server, matched by id; local fields (member list, visible,
        // opened, read state, saved draft) are carried over.
        mProgress.setMessage(getString(R.string.update_talk_progress_message));
        // The dialog is shown only while the activity is not finishing.
        if (!mSelf.isFinishing()) {
            mProgress.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The name is read from the field when the request is built, and the text is sent
                // as it is.
                PostEditTalkLoader loader = new PostEditTalkLoader(mSelf, talkId, groupNameView.getText().toString());
                PostResult result = loader.loadInBackground();
                if (!result.isResultOK(mSelf)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.cancel();
                        }
                    });
                    ResultUtils.resultShowErrorProcess(mSelf,result);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showToast(mSelf, getString(R.string.update_success));
                        }
                    });
                    EditTalkResponse response = new Gson().fromJson(result.getResult(), EditTalkResponse.class);
                    // The local row is read again here, after the server reply, so the fields
                    // copied from it are the current ones.
                    TalkInfo talk = response.getTalk(), local = dataBaseHelper.selectById(TalkInfo.class, talkId);
                    talk.setMemberList(local.getMemberList());
                    talk.setVisible(local.getVisible());
                    talk.setOpened(local.getOpened());
                    talk.setTalk_user_read(local.getTalk_user_read());
                    talk.setSaved_comment(local.getSaved_comment());
                    talk.setSaved_to_user_id(local.getSaved_to_user_id());
                    // The merged talk replaces the row whose id is talkId.
                    dataBaseHelper.updateById(TalkInfo.class, talk, talkId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.cancel();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * トークから退出する
     */
    @OnClick(R.id.quit)
    public void quit() {
        // Nothing is sent unless the user confirms in this dialog; the negative button only closes
        // it.
        new AlertDialog.Builder(mSelf)
            .setTitle(R.string.dialog_quit_title)
            .setMessage(R.string.dialog_quit_talk_msg)
            .setPositiveButton(R.string.dialog_quit_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mProgress.setMessage(getString(R.string.quit_talk_progress_message));
                    mProgress.show(); // リクエスト中ダイアログを表示
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Leaving is a member deletion of the current user's own id, through
                            // the same loader that delUser uses.
                            PostDelMemberLoader loader = new PostDelMemberLoader(mSelf, talkId, BizchatApplication.getBaseInfo(mSelf).getUserId());
                            PostResult result = loader.loadInBackground();
                            // The cancel is posted before the result is checked, so the dialog
                            // closes on success and on failure alike.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgress.cancel();
                                }
                            });
                            if (!result.isResultOK(mSelf)) {
                                ResultUtils.resultShowErrorProcess(mSelf,result);
                            } else {
                                // Only a body of exactly "true" counts as done. Any other accepted
                                // body leaves the data and the screen as they are.
                                if ("true".equals(result.getResult())) {
                                    // The talk row and every comment with this talk_id are
                                    // deleted, so the talk no longer exists locally.
                                    dataBaseHelper.delete(TalkInfo.class, "id = ?", new String[]{talkId});
                                    dataBaseHelper.delete(CommentInfo.class, "talk_id=?", new String[]{talkId});
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(mSelf)
                                                .setMessage(R.string.quit_success)
                                                .setPositiveButton(R.string.dialog_confirm_title, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The screen closes only after the user acknowledges
                                                        // the success message.
                                                        mSelf.finish();
                                                    }
                                                }).create().show();
                                        }
                                    });

                                }
                            }
                        }
                    }).start(); // 非同期でリクエスト実行
                }
            }).setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).create().show();
    }

    /**
     * メンバーの削除
     */
    @Override
    public void delUser (final UserInfo userInfo) {
        new AlertDialog.Builder(mSelf)
            .setTitle(R.string.dialog_delete_title)
            .setMessage(R.string.dialog_delete_member_msg)
            .setPositiveButton(R.string.dialog_delete_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mProgress.setMessage(getString(R.string.delete_member_progress_message));
                    if (!mSelf.isFinishing()) {
                        mProgress.show(); // リクエスト中ダイアログを表示
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Same endpoint as quit, but with the chosen member's id.
                            PostDelMemberLoader loader = new PostDelMemberLoader(mSelf, talkId, userInfo.getId());
                            PostResult result = loader.loadInBackground();
                            if (!result.isResultOK(mSelf)) {
                                mProgress.cancel();
                                ResultUtils.resultShowErrorProcess(mSelf,result);
                            } else {
                                if ("true".equals(result.getResult())) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.showToast(mSelf, getString(R.string.delete_success));
                                            // Removed by equals, which compares UserInfo by id.
                                            memberInfoList.remove(userInfo);
                                            // The title now counts memberInfoList rows, including
                                            // the "addBtn" entry when present: two members plus
                                            // the entry, one deleted, gives 2.
                                            joinMemberTitle.setText(String.format(getString(R.string.join_member_title), memberInfoList.size()));
                                            userListAdapter.notifyDataSetChanged();

                                            // The stored member list is rebuilt from the entries
                                            // shown on this screen, on the UI thread that changes
                                            // them, without the "addBtn" placeholder and the
                                            // removed member, and saved as one string.
                                            TalkInfo talkInfo = dataBaseHelper.selectById(TalkInfo.class,talkId);
                                            List<String> ids = new ArrayList<>();
                                            for(UserInfo user : memberInfoList){
                                                if(!"addBtn".equals(user.getId()) && !user.equals(userInfo)){
                                                    ids.add(user.getId());
                                                }
                                            }
                                            talkInfo.setMemberList(Utils.listToString(ids));
                                            dataBaseHelper.update(TalkInfo.class,talkInfo,"id=?", new String[]{talkId});
                                        }
                                    });
                                }
                                // Runs for every accepted result, whether or not the body was
                                // "true".
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgress.cancel();
                                    }
                                });
                            }
                        }
                    }).start(); // 非同期でリクエスト実行
                }
            }).setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).create().show();
    }

    /**
     * ＋ボタンをタップ時の処理
     */
    @Override
    public void gotoAddMemberView(){
        Intent intent = new Intent(mSelf, AddMemberActivity.class);
        intent.putExtra("talkId",talkId);
        // The serialized list includes the "addBtn" placeholder when it is present and is passed
        // as a JSON string under "member_list".
        intent.putExtra("member_list", JSON.toJSONString(memberInfoList));
        startActivity(intent);
        // This screen is finished, so its member list does not stay behind the add screen.
        finish();
    }
}
