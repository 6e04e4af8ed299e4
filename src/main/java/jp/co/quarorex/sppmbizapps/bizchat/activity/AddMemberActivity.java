/*
 * Lets the user pick users to add to an existing talk and sends the choice to the server. onCreate
 * reads the talk id and current member list from the intent, opens the local database and loads
 * candidate users on a worker thread; searchUser repeats that load using the typed text. Each load
 * stores users not yet in the database, fetches missing avatars, then on the UI thread refills the
 * adapter's list without the existing members. Checkbox callbacks toggle users in addUserInfoList,
 * which add() turns into an id string, posts, and on success merges into the stored talk before
 * returning to EditTalkActivity.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.adapter.UserListAdapter;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostAddMemberLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetAdduserListLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetUserImgLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetAdduserListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.FileUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.SystemUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

public class AddMemberActivity extends FragmentActivity implements UserListAdapter.CheckBoxEventCallback{
    @Bind(R.id.search)
    EditText search;
    @Bind(R.id.join_member_title)
    TextView joinMemberTitle;
    @Bind(R.id.user_list)
    ListView userListView;
    @Bind(R.id.add)
    Button addBtn;
    /**
     * Alias for the activity, used inside anonymous Runnables where `this` would mean the
     * Runnable.
     */
    private AddMemberActivity mSelf = this;
    private UserListAdapter userListAdapter;
    /**
     * Backing list handed to the adapter in onCreate; it is only cleared and refilled in place on
     * the UI thread, so the adapter keeps the same reference.
     */
    private List<UserInfo> userInfoList = new ArrayList<>();
    /**
     * Users currently ticked in the list, toggled by checkboxOnClick and read by add().
     */
    private List<UserInfo> addUserInfoList = new ArrayList<>();
    /**
     * Current talk members, removed from every loaded list so they are never offered again.
     */
    private List<UserInfo> memberList = new ArrayList<>();
    private DateBaseHelper dataBaseHelper;
    /**
     * One shared progress dialog; each network call cancels it on the UI thread once it finishes.
     */
    private ProgressDialog mProgress;
    private String talkId;
    /**
     * Id string built in add(); kept as a field so the worker thread that posts it can read it.
     */
    private String ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        ButterKnife.bind(this);
        // Both extras come from the caller: the talk to extend and its members as a JSON array of
        // UserInfo.
        this.talkId = getIntent().getStringExtra("talkId");
        this.memberList = JSON.parseArray(getIntent().getStringExtra("member_list"), UserInfo.class);
        mProgress = new ProgressDialog(mSelf);
        mProgress.setIndeterminate(true);
        mProgress.setCanceledOnTouchOutside(false);
        //初期化を行う
        this.dataBaseHelper = Utils.openDataBaseHelper(mSelf,
                "on".equals(BizchatApplication.getBaseInfo(mSelf).getFlgEncryption()));
        // ユーザ一覧の取得
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Passes null where searchUser passes the search text, so this first load applies
                // no search filter.
                PostGetAdduserListLoader getAdduserListLoader = new PostGetAdduserListLoader(mSelf, talkId, null, null, null);
                PostResult getAdduserListResult = getAdduserListLoader.loadInBackground();
                // On failure the dialog is cancelled on the UI thread, and the error handler is
                // called from this worker thread.
                if (!getAdduserListResult.isResultOK(mSelf)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.cancel();
                        }
                    });
                    ResultUtils.resultShowErrorProcess(mSelf, getAdduserListResult);
                } else {
                    // サーバーから取得データをDBに保存する
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<GetAdduserListResponse>>() {
                    }.getType();
                    // The result body is parsed as a JSON array, one GetAdduserListResponse per
                    // candidate user.
                    final List<GetAdduserListResponse> responses = gson.fromJson(getAdduserListResult.getResult(), listType);
                    List<UserInfo> infoList = new ArrayList<>();
                    for (GetAdduserListResponse response : responses) {
                        final UserInfo userInfo = response.getUser();
                        // ユーザ画像を取得
                        if (dataBaseHelper.selectById(UserInfo.class, userInfo.getId()) == null) {
                            infoList.add(userInfo);
                            // An image is fetched only when the user has file info and no rounded
                            // image is stored yet under their id.
                            if (userInfo.getFile_info() != null && Utils.readRoundedImage(mSelf, userInfo.getId()) == null) {
                                // Each image downloads on its own thread; a successful save
                                // refreshes the adapter so that row redraws with the picture.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PostGetUserImgLoader userImgLoader = new PostGetUserImgLoader(mSelf, userInfo.getId());
                                        if (FileUtils.fileSavePrivate(mSelf, userInfo.getId(), userImgLoader.loadInBackground())) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    userListAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        }
                    }
                    // The batch insert runs on a separate thread and is skipped when every user
                    // was already stored.
                    if (infoList.size() > 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                dataBaseHelper.insert(UserInfo.class, infoList);
                            }
                        }).start();
                    }
                    // The adapter's list is refilled on the UI thread, where the list view reads it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: the server returns A, B, C and memberList holds B, so the
                            // list shows A and C.
                            userInfoList.clear();
                            for (GetAdduserListResponse response : responses) {
                                userInfoList.add(response.getUser());
                            }
                            // トークのメンバーを表示しない
                            // Members are dropped before the refresh, so they never reach the
                            // adapter. removeAll matches them through UserInfo equality.
                            userInfoList.removeAll(memberList);
                            userListAdapter.notifyDataSetChanged();
                            mProgress.cancel();
                        }
                    });
                }
            }
        }).start();
        // The adapter is set here, after the loader thread starts; the thread reaches it only
        // through runOnUiThread, and those posts run after onCreate returns on the UI thread.
        userListAdapter = new UserListAdapter(mSelf, userInfoList);
        userListView.setAdapter(userListAdapter);
        // The title starts with a count of 0 because nothing is ticked yet.
        joinMemberTitle.setText(String.format(getString(R.string.add_member_title), 0));
        // Grey is the same colour checkboxOnClick uses when the selection is empty.
        addBtn.setBackgroundColor(Color.parseColor("#E2E2E2"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SystemUtils.setTaskBarColored(mSelf);
        // 画面ロックから回復したかチェック
        SystemUtils.checkOutOfTime(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called on every pause, paired with the SystemUtils check made in onResume.
        SystemUtils.saveLastTime(this);
    }

    @Override
    public void onBackPressed() {
        // Back goes explicitly to EditTalkActivity for the same talk, then closes this screen.
        Intent intent = new Intent(mSelf, EditTalkActivity.class);
        intent.putExtra("talkId", talkId);
        startActivity(intent);
        mSelf.finish();
    }

    @OnEditorAction(R.id.search)
    public boolean searchUser(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action starts a query; returning false for other actions leaves them
        // to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            mProgress.setMessage(getString(R.string.get_user_progress_message));
            mProgress.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The search text is read and trimmed on the worker thread and sent as the
                    // filter argument.
                    PostGetAdduserListLoader getAdduserListLoader = new PostGetAdduserListLoader(mSelf, talkId, search.getText().toString().trim(), null, null);
                    PostResult getAdduserListResult = getAdduserListLoader.loadInBackground();
                    if (!getAdduserListResult.isResultOK(mSelf)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgress.cancel();
                            }
                        });
                        ResultUtils.resultShowErrorProcess(mSelf, getAdduserListResult);
                    } else {
                        // サーバーから取得データをＤＢに保存する
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<GetAdduserListResponse>>() {
                        }.getType();
                        // From here on this follows the same store, avatar and refill steps as the
                        // first load in onCreate, so the shown list is replaced, not appended to.
                        final List<GetAdduserListResponse> responses = gson.fromJson(getAdduserListResult.getResult(), listType);
                        List<UserInfo> infoList = new ArrayList<>();
                        for (GetAdduserListResponse response : responses) {
                            final UserInfo userInfo = response.getUser();
                            if (dataBaseHelper.selectById(UserInfo.class, userInfo.getId()) == null) {
                                infoList.add(userInfo);
                                // ユーザ画像を取得
                                if (userInfo.getFile_info() != null && Utils.readRoundedImage(mSelf, userInfo.getId()) == null) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            PostGetUserImgLoader userImgLoader = new PostGetUserImgLoader(mSelf, userInfo.getId());
                                            if (FileUtils.fileSavePrivate(mSelf, userInfo.getId(), userImgLoader.loadInBackground())) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        userListAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }
                        if (infoList.size() > 0) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    dataBaseHelper.insert(UserInfo.class, infoList);
                                }
                            }).start();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userInfoList.clear();
                                for (GetAdduserListResponse response : responses) {
                                    userInfoList.add(response.getUser());
                                }
                                // トークのメンバーを表示しない
                                userInfoList.removeAll(memberList);
                                userListAdapter.notifyDataSetChanged();
                                mProgress.cancel();
                            }
                        });
                    }
                }
            }).start();
            return true;
        }
        return false;
    }

    @OnClick(R.id.add)
    public void add() {
        // With nothing ticked the button does nothing: no dialog and no request.
        if (addUserInfoList.size() != 0) {
            // get user id list
            ids = Utils.getIdsByUpdateFormat(addUserInfoList);
            // An empty id string shows the error dialog below instead of sending a request.
            if (!"".equals(ids)) {
                mProgress.setMessage(getString(R.string.add_member_progress_message));
                mProgress.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostAddMemberLoader loader = new PostAddMemberLoader(mSelf, talkId, ids);
                        PostResult result = loader.loadInBackground();
                        if (!result.isResultOK(mSelf)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgress.cancel();
                                }
                            });
                            ResultUtils.resultShowErrorProcess(mSelf, result);
                        } else if ("true".equals(result.getResult())) {
                            // update talk
                            TalkInfo talkInfo = dataBaseHelper.selectById(TalkInfo.class, talkId);
                            // The list is copied because Arrays.asList is fixed-size and addAll on
                            // it would throw; for example, a stored "u1,u2" plus ids "u3" gives
                            // [u1, u2, u3] before joining.
                            List<String> savedIds = new ArrayList<>(Arrays.asList(talkInfo.getMemberList().split(",")));
                            savedIds.addAll(Arrays.asList(ids.split(",")));
                            talkInfo.setMemberList(Utils.listToString(savedIds));
                            // The merged member string is written back to the row whose id equals
                            // talkId.
                            dataBaseHelper.update(TalkInfo.class, talkInfo, "id=?", new String[]{talkId});
                            // move to last activity
                            Intent intent = new Intent();
                            intent.putExtra("talkId", talkId);
                            intent.setClass(mSelf, EditTalkActivity.class);
                            mSelf.startActivity(intent);
                            mSelf.finish();
                        }

                    }
                }).start();
            } else {
                // A dialog whose close button only dismisses it, leaving the selection as it was.
                AlertDialog.Builder builder = new AlertDialog.Builder(mSelf);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.add_member_error);
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }

        }
    }

    /**
     * isCheck is ignored: membership is toggled by equality, so a second call for the same user
     * removes it. Example: ticking A and then B gives size 2, a red button and a count of 2, and
     * unticking B brings the count back to 1.
     */
    @Override
    public void checkboxOnClick(UserInfo userInfo, boolean isCheck) {
        if(!addUserInfoList.contains(userInfo)) {
            addUserInfoList.add(userInfo);
        }else{
            addUserInfoList.remove(userInfo);
        }
        // Red marks a non-empty selection and grey an empty one, matching the initial colour set
        // in onCreate.
        if (addUserInfoList.size() > 0) {
            addBtn.setBackgroundColor(Color.parseColor("#C1381F"));
        }else{
            addBtn.setBackgroundColor(Color.parseColor("#E2E2E2"));
        }
        joinMemberTitle.setText(String.format(getResources().getString(R.string.add_member_title),
                addUserInfoList.size()));
    }
}
