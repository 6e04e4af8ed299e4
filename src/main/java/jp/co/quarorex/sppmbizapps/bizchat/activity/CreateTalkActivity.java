/*
 * A screen for starting a new talk. onCreate fetches the users who can be added on a worker
 * thread, stores users not yet in the local database, starts downloads for missing profile images
 * and fills the list behind the adapter. A search re-queries the server with the search box text
 * and replaces the adapter's contents. Checkbox callbacks from the adapter keep userInfoList as a
 * single or a multiple selection, depending on the flg_make_talk preference, and update the member
 * count and the group-name hint. create posts the selection, stores the returned talk if it is new
 * and opens CommentListActivity with its id.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.adapter.UserListAdapterForCreateTalkActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostCreateTalkLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetAdduserListLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetUserImgLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.CreateTalkResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetAdduserListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.FileUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.LogUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.SystemUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

/**
 * Implements the adapter's Callback so that checkbox taps in list rows come back through
 * checkboxOnClick.
 */
public class CreateTalkActivity extends FragmentActivity implements UserListAdapterForCreateTalkActivity.Callback {
    /**
     * 共通タグ
     */
    private static final String TAG = CreateTalkActivity.class.getSimpleName();

    /**
     * 自インスタンス
     */
    private CreateTalkActivity mSelf = this;

    /**
     * ユーザーリスト
     */
    @Bind(R.id.user_list)
    ListView userListView;

    /**
     * ユーザーリストアダプター
     */
    private UserListAdapterForCreateTalkActivity userListAdapter;

    /**
     * 参加メンバーのタイトル
     */
    @Bind(R.id.join_member_title)
    TextView joinMemberTitle;

    /**
     * グループ名
     */
    @Bind(R.id.group_name)
    EditText groupNameView;

    /**
     * ユーザー検索用テキストボックス
     */
    @Bind(R.id.search)
    EditText searchView;

    /**
     * SharedPreferences
     */
    private SharedPreferences sharedPreferences;

    /**
     * ProgressDialog
     */
    private ProgressDialog mProgress;

    /**
     * 参加対象のユーザーのリスト
     */
    private List<UserInfo> userInfoList = new ArrayList<>();

    /**
     * 選択座標
     */
    private int selectPosition = -1;

    /**
     * データ操作用ヘルパ
     */
    private DateBaseHelper dataBaseHelper;

    /**
     * Binds the views, shows the progress dialog and starts the user-list fetch on a separate
     * thread, then attaches the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_talk);
        // Must follow setContentView, because the binder looks the views up in the inflated
        // layout; every @Bind field stays null until this call.
        ButterKnife.bind(this);

        // SharedPreferenceの設定
        sharedPreferences = mSelf.getSharedPreferences("baseInfo", Context.MODE_PRIVATE);

        // 参加メンバーのタイトル設定（＋本人）
        joinMemberTitle.setText(String.format(getResources().getString(R.string.join_member_title), 1));
        // The hint is grey because checkboxOnClick later replaces the hint text with the names of
        // the selected members.
        groupNameView.setHintTextColor(ResourcesCompat.getColor(getResources(), android.R.color.darker_gray, null));

        // データ操作用ヘルパの設定
        dataBaseHelper = Utils.openDataBaseHelper(mSelf, "on".equals(BizchatApplication.getBaseInfo(mSelf).getFlgEncryption()));

        // ユーザーリストの取得
        final List<UserInfo> userList = new ArrayList<>();
        // The single dialog instance is created here and reused by create with another message, so
        // create relies on onCreate having run first.
        mProgress = new ProgressDialog(mSelf);
        mProgress.setIndeterminate(true);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setMessage(getString(R.string.get_user_progress_message));
        // The dialog is shown only while the activity is not finishing; create repeats the same
        // guard.
        if (!mSelf.isFinishing()) mProgress.show();

        // The fetch runs on a plain thread, and every dialog, list or adapter change inside it is
        // posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PostGetAdduserListLoader getAdduserListLoader = new PostGetAdduserListLoader(mSelf);
                PostResult getAdduserListResult = getAdduserListLoader.loadInBackground();
                // On failure only the dialog is closed and the error is reported, so the list
                // stays empty.
                if (!getAdduserListResult.isResultOK(mSelf)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.cancel();
                        }
                    });
                    ResultUtils.resultShowErrorProcess(mSelf, getAdduserListResult);
                } else {
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson can
                    // parse the JSON array into a typed list.
                    Type listType = new TypeToken<List<GetAdduserListResponse>>() {
                    }.getType();
                    final List<GetAdduserListResponse> responses = new Gson().fromJson(getAdduserListResult.getResult(), listType);

                    // ユーザーIDと名前を保存
                    Map<String, String> userMap = new HashMap<>();
                    // startTime and endTime bracket the per-user loop and the batch insert. For
                    // example, 40 users in 120 ms log "40:120".
                    long startTime = System.currentTimeMillis();
                    List<UserInfo> infoList = new ArrayList<>();
                    for (GetAdduserListResponse response : responses) {
                        final UserInfo userInfo = response.getUser();
                        // userMap holds an id-to-name entry for every fetched user; if an id
                        // repeats, the last name seen wins.
                        userMap.put(userInfo.getId(), userInfo.getName());

                        // ユーザーのユニークレコードの保持を確認し（一覧への追加は下の UI スレッドで行う）
                        // Only users not yet in the database are gathered, so they go in with one
                        // batch insert after the loop.
                        if (dataBaseHelper.selectById(UserInfo.class, userInfo.getId()) == null) {
                            // 未登録の場合には、UserInfo のデータを登録する
                            infoList.add(userInfo);
                        }

                        // ユーザーの画像の取得保持を確認
                        if (Utils.readRoundedImage(mSelf, userInfo.getId()) == null) {
                            // 取得していない場合には、ユーザーのイメージを取得する
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each user without a stored rounded image gets a thread of
                                    // its own, so N such users start N downloads at once.
                                    PostGetUserImgLoader userImgLoader = new PostGetUserImgLoader(mSelf, userInfo.getId());
                                    // The list is refreshed only when the downloaded image was
                                    // saved; a failed save leaves the rows as they are.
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

                    // ユーザーの登録処理
                    if (infoList.size() > 0) {
                        // One insert covers all new users, and the size check skips the call when
                        // every user was already stored.
                        dataBaseHelper.insert(UserInfo.class, infoList);
                    }
                    long endTime = System.currentTimeMillis();
                    LogUtils.i("time", "CreateTalkActivity - onCreate : " + responses.size() + ":" + (endTime - startTime));
                    // The map is handed over only after the loop, so it covers every fetched user.
                    BizchatApplication.putUserNameMap(userMap);
                    // The list is filled and refreshed first and the dialog closed second; both run
                    // on the main thread, where the list view reads the adapter's list.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // userList is the list the adapter wraps, so adding to it here changes
                            // the adapter's data directly.
                            for (GetAdduserListResponse response : responses) {
                                userList.add(response.getUser());
                            }
                            userListAdapter.notifyDataSetChanged();
                        }
                    });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.cancel();
                        }
                    });
                }
            }
        }).start();
        // The adapter wraps the same list the worker's posted runnable fills. The worker's refresh
        // calls are posted through runOnUiThread, so they run only after onCreate returns. That is
        // why assigning the adapter here, after start(), is soon enough.
        userListAdapter = new UserListAdapterForCreateTalkActivity(mSelf, userList);
        userListView.setAdapter(userListAdapter);
    }

    /**
     * Each return to the screen recolors the task bar and runs the elapsed-time check; it pairs
     * with saveLastTime in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // タスクバーの色を変更する
        SystemUtils.setTaskBarColored(mSelf);

        // 最終利用時間からの経過時間をチェック
        SystemUtils.checkOutOfTime(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 最終利用時間を記録する
        SystemUtils.saveLastTime(this);
    }

    /**
     * Back never finishes the activity directly. The positive button finishes it, and the negative
     * button only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        // 確認ダイアログを表示する
        AlertDialog alert = new AlertDialog.Builder(mSelf)
                .setTitle(R.string.dialog_confirm_title)
                .setMessage(R.string.dialog_create_talk_cancel_msg)
                .setPositiveButton(R.string.dialog_return_list_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // トークリスト画面に戻る
                        mSelf.finish();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ダイアログを閉じるのみ
                        dialog.cancel();
                    }
                })
                .create();
        alert.show();
    }

    /**
     * ユーザー検索のEvent<br>
     *
     * @param actionId
     */
    @OnEditorAction(R.id.search)
    public boolean searchUser(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action starts a query and returns true to consume the event; any
        // other action returns false, so the text view handles it as usual.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The trimmed search text is the only filter passed; the other three arguments
                    // are null.
                    PostGetAdduserListLoader getAdduserListLoader = new PostGetAdduserListLoader(mSelf, null, searchView.getText().toString().trim(), null, null);
                    PostResult getAdduserListResult = getAdduserListLoader.loadInBackground();
                    // On failure the list currently shown is left unchanged.
                    if (!getAdduserListResult.isResultOK(mSelf)) {
                        ResultUtils.resultShowErrorProcess(mSelf, getAdduserListResult);
                    } else {
                        Type listType = new TypeToken<List<GetAdduserListResponse>>() {
                        }.getType();
                        final List<GetAdduserListResponse> responses = new Gson().fromJson(getAdduserListResult.getResult(), listType);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is replaced wholesale, and an empty result leaves it
                                // empty. userInfoList is not touched, so members chosen before a
                                // search stay selected even when they drop out of the list.
                                userListAdapter.clear();
                                for (GetAdduserListResponse response : responses) {
                                    userListAdapter.add(response.getUser());
                                }
                                userListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * トーク作成<br>
     */
    @OnClick(R.id.create)
    public void create() {
        // With no member selected, the tap does nothing.
        if (userInfoList.size() == 0) {
            return;
        }
        // The same id string goes to the server and is later stored on the talk as its member
        // list.
        final String ids = Utils.getIdsByUpdateFormat(userInfoList);
        final PostCreateTalkLoader loader;
        // One selected member makes a one-to-one talk named from the hint, which checkboxOnClick
        // set to that member's name. Two or more members make a group talk named from the typed
        // text.
        if (userInfoList.size() == 1) {
            // 1対1のトークを作成する
            loader = new PostCreateTalkLoader(mSelf, groupNameView.getHint().toString(), ids, "one_to_one");
        } else {
            // グループトークを作成する
            loader = new PostCreateTalkLoader(mSelf, groupNameView.getText().toString(), ids, "talk_informal");
        }

        // Reuses the dialog built in onCreate, with the create message.
        mProgress.setMessage(getString(R.string.create_talk_progress_message));
        if (!mSelf.isFinishing()) mProgress.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PostResult result = loader.loadInBackground();
                if (!result.isResultOK(mSelf)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.cancel();
                        }
                    });
                    ResultUtils.resultShowErrorProcess(mSelf, result);
                } else {
                    CreateTalkResponse response = new Gson().fromJson(result.getResult(), CreateTalkResponse.class);

                    // データベース構築
                    TalkInfo talkInfo = response.getTalk();
                    // The talk is inserted, with the selected member ids set on it, only if no row
                    // has its id yet; an existing row is left as it is.
                    TalkInfo isExsit = dataBaseHelper.selectById(TalkInfo.class, talkInfo.getId());
                    if (isExsit == null) {
                        talkInfo.setMemberList(ids);
                        dataBaseHelper.insert(TalkInfo.class, talkInfo);
                    }
                    // トークルーム画面へ進む
                    Intent intent = new Intent(mSelf, CommentListActivity.class);
                    // The talk id goes to the comment screen under the "talkId" extra.
                    intent.putExtra("talkId", response.getTalk().getId());
                    mSelf.startActivity(intent);
                    // The next screen is started and this one finished, then the dialog is closed
                    // on the main thread.
                    mSelf.finish();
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
     * チェックボタンを選択状態を変更する<br>
     *
     * @param isCheck  true:選択
     * @param position ユーザーの座標
     */
    @Override
    public void checkboxOnClick(boolean isCheck, int position) {
        // ユーザーリストにより、チェックボックスをセットする
        UserInfo userInfo = userListAdapter.getItem(position);
        // With flg_make_talk false (true when unset), only one member can be chosen. Checking a
        // row toggles the previously selected row and replaces the list with the new user;
        // unchecking clears both. For example, selecting row 2 and then row 5 calls toggle(2),
        // sets selectPosition to 5 and leaves the list as [user 5].
        if (!sharedPreferences.getBoolean("flg_make_talk", true)) {
            // 1対1のチャットの場合
            if (isCheck) {
                // ユーザーをリストに保持する（最後に一人のみ残るため）
                userListAdapter.toggle(selectPosition);
                selectPosition = position;
                userInfoList.clear();
                userInfoList.add(userInfo);
            } else {
                userListAdapter.toggle(selectPosition);
                selectPosition = -1;
                userInfoList.clear();
            }
            userListAdapter.notifyDataSetChanged();
        } else {
            // ユーザーリストに保持する
            if (!userInfoList.contains(userInfo)) {
                userInfoList.add(userInfo);
            } else {
                userInfoList.remove(userInfo);
            }
        }

        // メンバー人数の変更する
        joinMemberTitle.setText(String.format(getResources().getString(R.string.join_member_title), userInfoList.size() + 1));

        // グループトーク名のヒントを、選択したメンバーの名前から設定する
        if (!"".equals(groupNameView.getText())) {
            // Names are joined with ", " and the trailing separator is cut. For example, Ann and
            // Bo give "Ann, Bo, " and then "Ann, Bo". With no members the string stays empty, the
            // cut is skipped and the hint is cleared.
            String groupName = "";
            for (UserInfo userInfoTemp : userInfoList) {
                groupName = groupName + userInfoTemp.getName() + ", ";
            }
            if (!"".equals(groupName)) {
                groupName = groupName.substring(0, groupName.length() - 2);
            }
            groupNameView.setHint(groupName);
        }
    }
}
