/*
 * Displays one chat talk from the local database and sends new comments to it: text, location,
 * stamps, files and audio recordings. onCreate either relaunches through an open_talk URL (when
 * given a user id list) or loads the talk named by the talkId extra and fills the list from stored
 * rows. onResume starts the sync service and registers two receivers whose broadcasts call
 * refresh. Each outgoing comment is stored first with SENDING or FAILED status and shown, then a
 * background request settles that row from the server's answer and calls refresh. refresh and
 * initActivity rebuild commentInfoList, the list the adapter draws, from database rows with a date
 * tag before each day.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.wq.photo.widget.PickConfig;
import com.yalantis.ucrop.UCrop;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.adapter.CommentListAdapter;
import jp.co.quarorex.sppmbizapps.bizchat.adapter.StampListAdapter;
import jp.co.quarorex.sppmbizapps.bizchat.adapter.UserListAdapter;
import jp.co.quarorex.sppmbizapps.bizchat.adapter.UserListAdapterForRead;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.BaseInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.FileInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.StampInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkFilePermit;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostCreateTalkLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetCommentListLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetStampFileLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetStampSetListLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetStampZipLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetTalkFilePermitLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetUserDetailLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostSendCmtFileLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostSendCommentLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostSendStampLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.CreateTalkResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetCommentListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetStampSetListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetTalkFilePermitResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetUserDetailResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.SendCommentResponse;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.SendStampResponse;
import jp.co.quarorex.sppmbizapps.bizchat.service.RecordingService;
import jp.co.quarorex.sppmbizapps.bizchat.service.SyncCommentService;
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
import jp.co.quarorex.sppmbizapps.bizchat.view.KeyboardEventLayout;

import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadService;

public class CommentListActivity extends AppCompatActivity implements CommentListAdapter.Callback, StampListAdapter.StampSelectListener {
    private static final String TAG = "BizChat";
    private CommentListAdapter commentListAdapter;
    private DateBaseHelper dataBaseHelper;
    private List<CommentInfo> commentInfoList = new ArrayList<CommentInfo>();
    /**
     * Public and static, so it is shared by every instance and readable outside this class.
     * onPause sets it to "" and onResume restores it from talkId4Save, so "" marks a paused
     * screen: setCommentList, refreshCommentList and the pull-to-refresh listener drop their work
     * when they see it, and updateTalkInfo does nothing. onNewIntent sets it to null just before
     * relaunching.
     */
    public static String talkId = "";
    private Map<String, UploadProgressViewHolder> uploadProgressHolders = new HashMap<>();
    /**
     * Registered in onResume and unregistered in onStop. When onResume sends the user to log in it
     * sets both receiver fields to null first, and onStop then skips unregistering them.
     */
    private ReadListUpdateReceiver readListUpdateReceiver = new ReadListUpdateReceiver();
    private CommentListUpdateReceiver commentListUpdateReceiver = new CommentListUpdateReceiver();
    /**
     * User ids the next text comment is addressed to; DESTINATION_ALL may appear as an entry.
     * setDestinationUser draws it, saveInputComment stores it with the draft, and sendMessage
     * copies it into a comment that carries no destinations and then clears it, so destinations
     * apply to a single send.
     */
    private List<String> mToUserIdList = new ArrayList<>();
    /**
     * Id of the comment a destination was first picked from; addDestinationUser keeps the first
     * non-empty value it is given. sendMessage sends it as parent_id only when destinations are
     * set, and resets it to null after every send.
     */
    private String mParentId = null;
    /**
     * One progress dialog shared by talk creation, the first comment load and the stamp load; most
     * paths dismiss it only after checking that it is showing.
     */
    public ProgressDialog mProgress;
    private String myId;
    private TalkInfo talkInfo;
    /**
     * The same object as this; anonymous listeners, dialogs and background threads use it as the
     * Context and as the adapters' listener.
     */
    private CommentListActivity mSelf = this;
    public static final String DESTINATION_ALL = "ALL";
    private AlertDialog menu;
    /**
     * Created in each onResume with the current talkId and stopped in onPause, so the comment sync
     * service runs only while this screen is in front.
     */
    private Intent syncCommentService;
    /**
     * Talk id from the launching intent. Unlike talkId it is never cleared on pause, so sends,
     * refresh and late permission results use it to reach the right database rows.
     */
    private String talkId4Save;
    /**
     * File-type and media permissions for this talk, filled from the server in onCreate. Until
     * that answer arrives, menuBtn, callFileChooser and uploadFile fall back to
     * BizchatApplication.initBaseInfo.
     */
    private BaseInfo mMenuInfo;
    /**
     * True when the screen was opened through a URL; onBackPressed then does not start
     * MainActivity.
     */
    private boolean mWakeUrlScheme = false;
    private static final String STAMP_CATEGORY_HISTORY = "history";
    /**
     * Set only in the create-talk path of onCreate; while it is non-null onResume skips the auth
     * and session checks.
     */
    private Thread mCreateTalkThread;
    /**
     * Built in onCreate with the AppIndex API and disconnected in onStop; when it is null onStop
     * finishes the activity instead.
     */
    private GoogleApiClient client;

    @Bind(R.id.messageEdit)
    EditText messageEdit;

    @Bind(R.id.messagesContainer)
    ListView commentListView;

    @Bind(R.id.refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Banner that refresh shows when a newer comment from another user arrives; it hides once the
     * last row becomes visible or when it is tapped.
     */
    @Bind(R.id.new_comment)
    TextView mNewCommentNotification;

    @Bind(R.id.title)
    TextView title;

    @Bind(R.id.menu_layout)
    LinearLayout menuLayout;

    @Bind(R.id.menu_button)
    TextView menuBtn;

    @Bind(R.id.comment_layout)
    LinearLayout commentLayout;

    @Bind(R.id.bottom)
    LinearLayout bottomLayout;

    @Bind(R.id.setting)
    ImageView settingBtn;

    /**
     * Reports when the soft keyboard shows; onCreate uses that event to keep the list pinned to
     * its end.
     */
    @Bind(R.id.keyboardEventLayout)
    KeyboardEventLayout keyboardEventLayout;

    @Bind(R.id.destination_layout)
    RelativeLayout destinationLayout;

    @Bind(R.id.destination_folding_icon)
    ImageView destinationFoldingIcon;

    /**
     * Holds rows inflated by setDestinationUser, each with at most two destination buttons; row 0
     * always stays visible while later rows fold.
     */
    @Bind(R.id.destination_table)
    ViewGroup destinationTable;

    /**
     * Replaces the comment input while recording; callAudioRecorder shows it, and sending or
     * cancelling a recording hides it and restores the comment input.
     */
    @Bind(R.id.audio_recorder_layout)
    LinearLayout recorderLayout;

    /**
     * Record button; its click listener is replaced as recording moves from start to stop to
     * playback.
     */
    @Bind(R.id.btnRecord)
    FloatingActionButton mRecordButton;

    /**
     * Hidden until recording starts; while recording it pauses and resumes the timer, and after
     * recording stops it becomes the send button.
     */
    @Bind(R.id.btnPause)
    FloatingActionButton mPauseButton;

    @Bind(R.id.chronometer)
    Chronometer mChronometer;

    /**
     * Last visible list position when the message field was tapped; -1 until the first tap. The
     * keyboard listener uses it to decide whether to scroll to the end.
     */
    private int mLastPosition = -1;

    /**
     * Tab 0 is the history page; each tab view carries the StampInfo of its page as its tag, and a
     * tab whose icon is not downloaded yet is a ProgressBar without a tag.
     */
    @Bind(R.id.stamp_tab)
    SmartTabLayout mTabLayout;

    /**
     * Stamp pages; its adapter is the adapter field, set once after the stamp sets have loaded.
     */
    @Bind(R.id.stamp_view_pager)
    ViewPager mViewPager;

    /**
     * Spinner shown while a stamp set's zip downloads on that page's first selection.
     */
    @Bind(R.id.stamp_progress)
    ProgressBar mStampProgress;

    @Bind(R.id.stamp_button)
    ImageView stampButton;

    /**
     * Stamp panel; while it is visible the comment input and destination bar are hidden, and back
     * or a tap on the comment list closes it through stampButton.
     */
    @Bind(R.id.stamp_layout)
    RelativeLayout stampLayout;

    @Bind(R.id.container)
    RelativeLayout container;

    //権限拒否時にアプリ設定画面を表示するかのフラグ
    //0.ストレージ 1.カメラ 2.録音 3.動画 4.位置情報
    private boolean[] mShowAppSetting = new boolean[]{true, true, true, true, true};

    /**
     * Permission request codes; codes 1000 to 1003 and 1005 each have a case in
     * onRequestPermissionsResult that repeats the action which asked for the permission once it is
     * granted.
     */
    private final static int WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSIONS_CALLBACK = 1000;
    private final static int CAMERA_RECORDER_REQUEST_PERMISSIONS_CALLBACK = 1001;
    private final static int AUDIO_RECORDER_REQUEST_PERMISSIONS_CALLBACK = 1002;
    private final static int VIDEO_RECORDER_REQUEST_PERMISSIONS_CALLBACK = 1003;
    private final static int FILE_SELECT_REQUEST_PERMISSIONS_CALLBACK = 1004;
    private final static int LOCATION_REQUEST_PERMISSIONS_CALLBACK = 1005;
    private final static int FILE_SELECT_RQ = 2001;

    /**
     * Stamp pages: page 0 is history, then one page per stamp set in server order. It is filled
     * once by onClickStampButton, so a count above zero means the stamps are loaded and the button
     * only toggles the panel.
     */
    private ViewPagerAdapter adapter = new ViewPagerAdapter();

    /**
     * Extensions with their leading dot, compared with the type string that uploadFile receives;
     * ".txt" and ".pdf" are checked there by literal instead.
     */
    private List<String> word = Arrays.asList(".doc", ".docx");
    private List<String> excel = Arrays.asList(".xls", ".xlsx");
    private List<String> powerPoint = Arrays.asList(".ppt", ".pptx");


    /**
     * Three paths: a user id list finds or creates the one-to-one talk and relaunches into it; a
     * notification launch that needs login goes to LoginActivity; any other launch shows the talk
     * named by the talkId extra. All setup after the first two returns depends on that talk being
     * in the database.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        ButterKnife.bind(this);
        final BaseInfo baseInfo = BizchatApplication.getBaseInfo(mSelf);
        // The database helper is opened encrypted when the base info's encryption flag is "on";
        // every later read and write in this screen goes through this helper.
        dataBaseHelper = Utils.openDataBaseHelper(mSelf, "on".equals(baseInfo.getFlgEncryption()));

        // user idリストで開く場合、1対1のtalkを探すか作成する
        String[] userIdList = getIntent().getStringArrayExtra("user_id_list");
        // A user id list describes a one-to-one talk by its members. The signed-in user's id may
        // appear at most once; a second copy shows an invalid-format toast and ends the screen.
        if (userIdList != null) {
            boolean isMyTalk = false;
            // Index of the other user. For two ids it ends on the one that is not the signed-in
            // user: with [me, B], B follows me and raises it to 1; with [B, me], nothing follows
            // me, so it stays 0. With a single id that id is used, and with two ids where neither
            // is the signed-in user it stays 0.
            int userIndex = 0;
            if (userIdList.length > 1) {
                for (String userId : userIdList) {
                    if (userId.equals(baseInfo.getUserId())) {
                        if (isMyTalk) {
                            // 自身のユーザidは2つ以上存在する
                            Utils.showToast(mSelf, getString(R.string.invalid_format));
                            mSelf.finish();
                            return;
                        }
                        isMyTalk = true;
                    } else {
                        if (isMyTalk) {
                            userIndex++;
                        }
                    }
                }
            }
            // A one-to-one talk created here stores only the other user's id as its member list
            // (see the insert below), so an exact string match finds the existing talk.
            List<TalkInfo> talkIndoList = dataBaseHelper.selectAll(TalkInfo.class);
            boolean isRedirect = false;
            for (TalkInfo talkIndo : talkIndoList) {
                if (talkIndo.getType().equals("one_to_one") && talkIndo.getMemberList().equals(userIdList[userIndex])) {
                    // 既存の1対1のtalkがあれば、そのtalkを開く
                    String url = "sppmBizApps.BizChat://launch/open_talk?" +
                            "talk_id=" +
                            talkIndo.getId();
                    String auth = getIntent().getStringExtra("auth");
                    if (!TextUtils.isEmpty(auth)) {
                        url += "&auth=" + auth;
                        String loginId = getIntent().getStringExtra("login_id");
                        if (!TextUtils.isEmpty(loginId)) {
                            url += "&login_id=" + loginId;
                        }
                    }
                    Uri uri = Uri.parse(url);
                    Intent allAppsIntent = new Intent(Intent.ACTION_ALL_APPS, uri);
                    startActivity(allAppsIntent);
                    isRedirect = true;
                    finish();
                    break;
                }
            }
            // 既存のtalkがなければ、talkを作成してから開く
            if (!isRedirect) {
                mProgress = new ProgressDialog(mSelf);
                mProgress.setMessage(getString(R.string.create_talk_progress_message));
                mProgress.show();
                final String otherUserId = userIdList[userIndex];
                mCreateTalkThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The other user's name is passed to the create-talk request; it comes
                        // from the local user row when there is one, else from a user-detail
                        // request.
                        UserInfo userInfo = dataBaseHelper.selectById(UserInfo.class, otherUserId);
                        if (userInfo == null) {
                            PostGetUserDetailLoader userDetailLoader = new PostGetUserDetailLoader(mSelf, otherUserId);
                            PostResult userResult = userDetailLoader.loadInBackground();
                            if (!userResult.isResultOK(mSelf)) {
                                return;
                            }
                            GetUserDetailResponse userDetailResponse = new Gson().fromJson(userResult.getResult(), GetUserDetailResponse.class);
                            userInfo = userDetailResponse.getUser();
                        }
                        PostCreateTalkLoader createTalkLoader = new PostCreateTalkLoader(mSelf, userInfo.getName(), otherUserId, "one_to_one");
                        PostResult talkResult = createTalkLoader.loadInBackground();
                        // A failed create shows the error through ResultUtils and the screen stays
                        // open.
                        if (!talkResult.isResultOK(mSelf)) {
                            ResultUtils.resultShowErrorProcess(mSelf, talkResult);
                        } else {
                            CreateTalkResponse createTalkResponse = new Gson().fromJson(talkResult.getResult(), CreateTalkResponse.class);
                            TalkInfo newTalkInfo = createTalkResponse.getTalk();
                            // The server may answer with a talk that is already stored; only a
                            // talk with no local row is inserted, with its member list set to the
                            // other user's id, the form the lookup above compares against.
                            TalkInfo localTalkInfo = dataBaseHelper.selectById(TalkInfo.class, newTalkInfo.getId());
                            if (localTalkInfo == null) {
                                newTalkInfo.setMemberList(otherUserId);
                                dataBaseHelper.insert(TalkInfo.class, newTalkInfo);
                            }
                            String url = "sppmBizApps.BizChat://launch/open_talk?" +
                                    "talk_id=" +
                                    createTalkResponse.getTalk().getId();
                            String auth = getIntent().getStringExtra("auth");
                            if (!TextUtils.isEmpty(auth)) {
                                url += "&auth=" + auth;
                                String loginId = getIntent().getStringExtra("login_id");
                                if (!TextUtils.isEmpty(loginId)) {
                                    url += "&login_id=" + loginId;
                                }
                            }
                            Uri uri = Uri.parse(url);
                            Intent allAppsIntent = new Intent(Intent.ACTION_ALL_APPS, uri);
                            startActivity(allAppsIntent);
                            finish();
                        }
                    }
                });
                mCreateTalkThread.start();
            }
            // The user-id-list path always ends here; this instance never sets up the talk screen
            // itself.
            return;
        }

        // talkId4Save keeps the id for the whole life of the screen, while talkId is the copy that
        // onPause clears.
        talkId4Save = getIntent().getStringExtra("talkId");
        mWakeUrlScheme = getIntent().getBooleanExtra("wake_url_scheme", false);
        talkId = talkId4Save;

        // 通知から開く場合、ログインが必要
        if ("notification".equals(getIntent().getStringExtra("from"))
                && baseInfo.isFlgIdentify() && (!MainActivity.active || SystemUtils.isOutOfTime(mSelf))) {
            Intent intent = new Intent(mSelf, LoginActivity.class);
            intent.putExtra("talkId", talkId);
            startActivity(intent);
            mSelf.finish();
            return;
        }

        // 通知あれば、削除する
        new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (talkId.equals(baseInfo.getPushTalkId())) {
                    notificationManager.cancel(1);
                }
                if (talkId.equals(baseInfo.getApushTalkId())) {
                    notificationManager.cancel(2);
                }
            }
        }).start();

        myId = baseInfo.getUserId();
        // A talk missing from the database ends the screen through onBackPressed, which may open
        // MainActivity first.
        talkInfo = dataBaseHelper.selectById(TalkInfo.class, talkId);
        if (talkInfo == null) {
            Utils.showToast(mSelf, getString(R.string.chat_not_found));
            onBackPressed();
            return;
        } else {
            // talkType must be set before initActivity, because the comment adapter is created
            // with it.
            talkType = talkInfo.getType();
            title.setText(talkInfo.getName());
            // A long press on the title addresses the next comment to every member.
            title.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    addDestinationUser(null, DESTINATION_ALL);
                    return true;
                }
            });

            // 保存された下書きがあれば復元する
            messageEdit.setText("");
            // Saved destinations are restored only together with non-empty draft text.
            if (!TextUtils.isEmpty(talkInfo.getSaved_comment())) {
                messageEdit.setText(talkInfo.getSaved_comment());
                if (talkInfo.getSaved_to_user_id() != null) {
                    mToUserIdList = talkInfo.getSaved_to_user_id();
                    setDestinationUser();
                }
            }

            // One-to-one and service talks get no settings button.
            if ("one_to_one".equals(talkType) || "service".equals(talkType)) {
                settingBtn.setVisibility(View.GONE);
            }

            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
            // Pull to refresh loads older comments through mOnRefreshListener.
            mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
            mSwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        }

        // updateTalkInfo marks the talk read and notifies the talk list; initActivity then fills
        // the list from stored rows before any network fetch returns.
        updateTalkInfo();
        initActivity();

        // Network loading runs only when online. Fetching comments first needs storage permission;
        // when it is missing the permission is requested and onRequestPermissionsResult runs the
        // same fetch after a grant.
        if (NetUtils.isNetworkConnected(mSelf)) {
            if (ContextCompat.checkSelfPermission(mSelf, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mSelf, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSIONS_CALLBACK);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostGetCommentListLoader postGetCommentListLoader;
                        // With nothing shown the loader gets no comment id; otherwise it gets the
                        // id of the last shown comment together with "0". The answer goes to
                        // setCommentList on this same background thread.
                        if (commentInfoList.size() == 0) {
                            postGetCommentListLoader = new PostGetCommentListLoader(mSelf, talkId, null, null, null);
                        } else {
                            CommentInfo commentInfo = commentInfoList.get(commentInfoList.size() - 1);
                            postGetCommentListLoader = new PostGetCommentListLoader(mSelf, talkId, commentInfo.getId(), "0", null);
                        }
                        setCommentList(postGetCommentListLoader.loadInBackground());
                    }
                }).start();
            }

            // Loads this talk's file permissions. Each key sets the matching flag to true only
            // when its value is "on"; unknown keys are ignored and keys absent from the answer
            // keep what a new BaseInfo holds. If the attachment menu is open, it is closed and
            // rebuilt so its rows match the new flags.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PostGetTalkFilePermitLoader filePermitLoader = new PostGetTalkFilePermitLoader(mSelf, talkId);
                    PostResult postResult = filePermitLoader.loadInBackground();
                    if (postResult.isResultOK()) {
                        mMenuInfo = new BaseInfo();
                        Type listType = new TypeToken<List<GetTalkFilePermitResponse>>() {
                        }.getType();
                        List<GetTalkFilePermitResponse> filePermitResponseList = new Gson().fromJson(postResult.getResult(), listType);
                        for (GetTalkFilePermitResponse response : filePermitResponseList) {
                            TalkFilePermit talkFilePermit = response.getTalkFilePermit();
                            if ("flg_chat_img_thumbnail".equals(talkFilePermit.getKey())) {
                                mMenuInfo.setFlgChatImgThumbnail("on".equals(talkFilePermit.getValue()));
                            } else if ("flg_chat_sound".equals(talkFilePermit.getKey())) {
                                mMenuInfo.setFlgChatSound("on".equals(talkFilePermit.getValue()));
                            } else if ("flg_chat_movie".equals(talkFilePermit.getKey())) {
                                mMenuInfo.setFlgChatMovie("on".equals(talkFilePermit.getValue()));
                            } else if ("flg_chat_word".equals(talkFilePermit.getKey())) {
                                mMenuInfo.setFlgChatWord("on".equals(talkFilePermit.getValue()));
                            } else if ("flg_chat_excel".equals(talkFilePermit.getKey())) {
                                mMenuInfo.setFlgChatExcel("on".equals(talkFilePermit.getValue()));
                            } else if ("flg_chat_powerpoint".equals(talkFilePermit.getKey())) {
                                mMenuInfo.setFlgChatPowerPoint("on".equals(talkFilePermit.getValue()));
                            } else if ("flg_chat_text".equals(talkFilePermit.getKey())) {
                                mMenuInfo.setFlgChatText("on".equals(talkFilePermit.getValue()));
                            } else if ("flg_chat_pdf".equals(talkFilePermit.getKey())) {
                                mMenuInfo.setFlgChatPdf("on".equals(talkFilePermit.getValue()));
                            }
                        }
                        if (menu != null && menu.isShowing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    menu.dismiss();
                                    menuBtn();
                                }
                            });
                        }
                    }
                }
            }).start();

            // Automatic scrolling to new rows is switched off once the user scrolls more than two
            // screens away from the end. Trace: 100 rows, first visible 50, 10 visible: 50 is
            // greater than 20 and 60 is not 100, so transcript mode is disabled.
            commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if ((totalItemCount - firstVisibleItem) > (visibleItemCount * 2) && !(firstVisibleItem + visibleItemCount == totalItemCount)) {
                        commentListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    }
                    if (absListView.getLastVisiblePosition() == totalItemCount - 1) {
                        // 最後の項目を見えるなら、新しいコメントnotificationを消える
                        mNewCommentNotification.setVisibility(View.GONE);
                    }
                }

            });

            // Tapping a comment row closes the keyboard and, if open, the stamp panel.
            commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    hideKeyboard();
                }
            });
        }

        messageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // コメントのクリックイベント、最後の位置を記録する
                mLastPosition = commentListView.getLastVisiblePosition();
            }
        });

        // Trace: with 20 rows the last index is 19; the list jumps to 19 when the field was tapped
        // while row 19 was visible, or when it was never tapped and there are at least two rows.
        keyboardEventLayout.setKeyboardListener(new KeyboardEventLayout.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                final int adapterCount = commentListAdapter.getCount() - 1;
                if ((mLastPosition < 0 && adapterCount > 0) || adapterCount == mLastPosition) {
                    // 最後の位置を表示していた場合、キーボード表示時に最後の位置へ移動する
                    setViewPosition(adapterCount);
                    messageEdit.requestFocusFromTouch();
                }
            }

            @Override
            public void onKeyboardHidden() {
            }
        });

        commentListView.clearFocus();
        commentListView.requestFocusFromTouch();
        client = new GoogleApiClient.Builder(this)
                .addApi(AppIndex.API)
                .build();

        //スタンプ機能
        if (!baseInfo.isFlgChatStamp()) {
            stampButton.setVisibility(View.GONE);
        }
    }

    /**
     * The stamp panel is closed by clicking the stamp button, which toggles it off, before the
     * soft keyboard is hidden.
     */
    public void hideKeyboard() {
        if (stampLayout.getVisibility() == View.VISIBLE) {
            stampButton.performClick();
        }
        // メッセージエリア以外タップするだけで、KEYBOARDが隠す
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private String talkType;

    /**
     * Runs again after every pause: it restores talkId, checks the login carried by the intent,
     * then starts comment sync, registers the receivers and clears this talk's notifications.
     */
    @Override
    protected void onResume() {
        super.onResume();

        talkId = talkId4Save;
        if (talkId == null) {
            talkId = getIntent().getStringExtra("talkId");
        }

        if (talkId != null) {
            updateTalkInfo();
            // The name is re-read from the database so a renamed talk shows its new title.
            if (talkInfo != null && !talkInfo.getName().equals(title.getText())) {
                title.setText(talkInfo.getName());
            }

            // 作成中の場合、認証は不要
            if (mCreateTalkThread == null) {
                String auth = getIntent().getStringExtra("auth");
                if (!TextUtils.isEmpty(auth)) {
                    boolean isLogined = false;
                    if ("1".equals(auth)) {
                        String loginId = getIntent().getStringExtra("login_id");
                        if (!TextUtils.isEmpty(loginId)) {
                            UserInfo userInfo = dataBaseHelper.selectById(UserInfo.class, myId);
                            isLogined = loginId.equals(userInfo.getLogin_id());
                        }
                    }
                    if (!isLogined) {
                        readListUpdateReceiver = null;
                        commentListUpdateReceiver = null;
                        // 違うアカウントでログインすれば、ログインページに飛ぶ
                        startActivity(new Intent(mSelf, LoginActivity.class)
                                .putExtra("talkId", talkId)
                                .putExtra("wake_url_scheme", true)
                        );
                        finish();
                        return;
                    }
                } else {
                    SystemUtils.checkOutOfTime(this);
                }
            }

            // コメントリストsync service開始
            syncCommentService = new Intent(mSelf, SyncCommentService.class);
            syncCommentService.putExtra("talkId", talkId);
            startService(syncCommentService);

            // Both broadcasts lead to refresh; the comment broadcast also runs updateTalkInfo so
            // the talk stays marked read while it is open.
            IntentFilter intentFilter = new IntentFilter("read_list_update");
            registerReceiver(readListUpdateReceiver, intentFilter);
            IntentFilter intentFilter2 = new IntentFilter("comment_list_update");
            registerReceiver(commentListUpdateReceiver, intentFilter2);

            // 通知管理センターから対応されたtalk通知があれば、削除する
            if (talkId.equals(BizchatApplication.getBaseInfo(mSelf).getPushTalkId())) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(1);
            }
            if (talkId.equals(BizchatApplication.getBaseInfo(mSelf).getApushTalkId())) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(2);
            }
        }
    }

    /**
     * The draft is saved and sync stopped, then talkId is cleared so loads that finish while
     * paused are dropped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SystemUtils.saveLastTime(this);
        saveInputComment();
        if (syncCommentService != null) {
            stopService(syncCommentService);
        }
        talkId = "";
    }

    /**
     * Writes the history tab's StampInfo back on a background thread, so stamps chosen while the
     * panel was open are kept.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mTabLayout.getTabAt(0) != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dataBaseHelper.updateById(StampInfo.class, mTabLayout.getTabAt(0).getTag(), STAMP_CATEGORY_HISTORY);
                }
            }).start();
        }
        if (client == null) {
            finish();
            return;
        }
        client.disconnect();
        // talkId is null only after onNewIntent relaunched, and the receivers are null only after
        // the auth check in onResume failed; in those cases nothing is unregistered here.
        if (talkId != null && readListUpdateReceiver != null && commentListUpdateReceiver != null) {
            unregisterReceiver(readListUpdateReceiver);
            unregisterReceiver(commentListUpdateReceiver);
        }
    }

    /**
     * Saves the draft text ("" when empty) and the current destinations into the talk row on a
     * background thread; onCreate restores both on the next visit.
     */
    public void saveInputComment() {
        // 会話メッセージsave
        if (talkInfo != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (!TextUtils.isEmpty(messageEdit.getText().toString())) {
                        talkInfo.setSaved_comment(messageEdit.getText().toString());
                    } else {
                        talkInfo.setSaved_comment("");
                    }
                    talkInfo.setSaved_to_user_id(mToUserIdList);

                    dataBaseHelper.updateById(TalkInfo.class, talkInfo, talkInfo.getId());
                }
            }).start();
        }
    }

    /**
     * Handles a later launch while this screen exists, and only once a talk is loaded. A different
     * talkId, or a user id list, becomes an open_talk URL, and the screen relaunches into it and
     * finishes; an intent for the same talk without a user id list is ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {

        if (talkId4Save != null) {
            super.onNewIntent(intent);
            setIntent(intent);
            String url;
            if (!TextUtils.isEmpty(intent.getStringExtra("talkId")) && !talkId4Save.equals(intent.getStringExtra("talkId"))) {
                url = "sppmBizApps.BizChat://launch/open_talk?" +
                        "talk_id=" +
                        getIntent().getStringExtra("talkId");

            } else {
                if (intent.getStringArrayExtra("user_id_list") != null) {
                    // Joins the ids with commas, so ["A", "B"] becomes "A,B" inside the URL.
                    String userIds = "";
                    for (String userId : intent.getStringArrayExtra("user_id_list")) {
                        if (!"".equals(userIds)) {
                            userIds += ",";
                        }
                        userIds += userId;
                    }
                    url = "sppmBizApps.BizChat://launch/open_talk?" +
                            "user_id_list=" +
                            userIds;
                } else {
                    return;
                }
            }
            // After setIntent above, these extras come from the new intent.
            String auth = getIntent().getStringExtra("auth");
            if (!TextUtils.isEmpty(auth)) {
                url += "&auth=" + auth;
                String loginId = getIntent().getStringExtra("login_id");
                if (!TextUtils.isEmpty(loginId)) {
                    url += "&login_id=" + loginId;
                }
            }
            Uri uri = Uri.parse(url);
            Intent allAppsIntent = new Intent(Intent.ACTION_ALL_APPS, uri);
            // null here, unlike the "" set in onPause, so onStop skips unregistering the
            // receivers.
            talkId = null;
            startActivity(allAppsIntent);
            finish();
        }
    }

    /**
     * Pull to refreshで過去のコメントを取得する
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // Offline or paused (talkId is "") only stops the spinner. Otherwise the first stored
            // row's id anchors the request for older comments, the end opposite the one refresh
            // treats as newest; with no stored rows the loader gets no id and "0". The answer goes
            // to refreshCommentList.
            if (!NetUtils.isNetworkConnected(mSelf) || "".equals(talkId)) {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                return;
            }
            final List<CommentInfo> commentInfoListTmp = dataBaseHelper.selectCommentListByTalkId(talkId);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PostGetCommentListLoader postGetCommentListLoader;
                    if (commentInfoListTmp.size() > 0) {
                        CommentInfo commentInfo = commentInfoListTmp.get(0);
                        postGetCommentListLoader = new PostGetCommentListLoader(mSelf, talkId, commentInfo.getId(), null, null);
                    } else {
                        postGetCommentListLoader = new PostGetCommentListLoader(mSelf, talkId, null, "0", null);
                    }
                    refreshCommentList(postGetCommentListLoader.loadInBackground());
                }
            }).start();
        }
    };

    /**
     * Receive read_list_update
     */
    public class ReadListUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    /**
     * Also keeps the talk marked read and its unread count at zero while new comments arrive.
     */
    public class CommentListUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
            updateTalkInfo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing, such as the create-talk one, is closed so it is not left
        // attached to the destroyed activity.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    /**
     * The first back press closes the stamp panel. Otherwise MainActivity is started when it is
     * not active and the screen was not opened by URL, so backing out still leads to the main
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (stampLayout.getVisibility() == View.VISIBLE) {
            stampButton.performClick();
        } else {
            if (!MainActivity.active && !mWakeUrlScheme) {
                startActivity(new Intent(mSelf, MainActivity.class));
            }
            mSelf.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 10607:
                ArrayList<String> uris = data.getStringArrayListExtra("data");
                Iterator<String> it = uris.iterator();
                while (it.hasNext()) {
                    String str = it.next();
                    // mp4の場合、file://を取り除いて動画として送信する
                    if (str.endsWith(".mp4")) {
                        String filePathStr = str.replace("file://", "");
                        uploadFile(filePathStr, "movie");
                    } else {
                        uploadFile(str, "image");
                    }
                    MediaScannerConnection.scanFile(mSelf, new String[]{str},
                            new String[]{"image/*", "video/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }

                            });
                }
                break;
            // The request code used by callFileChooser.
            case FileListActivity.FILE_LIST_CODE:
                // Only the first path is used. The type is the extension from the last dot:
                // "/d/report.xlsx" gives ".xlsx", which uploadFile checks against the excel list.
                ArrayList<String> filePath = data.getStringArrayListExtra("data");
                String filePathStr = filePath.get(0);
                String fileTypeStr = filePathStr.substring(filePathStr.lastIndexOf("."));
                uploadFile(filePathStr, fileTypeStr);
                break;
        }
    }

    /**
     * Each granted case repeats the action that asked; each denied case updates mShowAppSetting as
     * described on that field.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSIONS_CALLBACK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The same fetch as in onCreate, but with talkId4Save since talkId may still
                    // be "" from onPause; the direct onResume call below restores talkId, which
                    // setCommentList checks, and starts sync.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PostGetCommentListLoader postGetCommentListLoader;
                            if (commentInfoList.size() == 0) {
                                postGetCommentListLoader = new PostGetCommentListLoader(mSelf, talkId4Save, null, null, null);
                            } else {
                                CommentInfo commentInfo = commentInfoList.get(commentInfoList.size() - 1);
                                postGetCommentListLoader = new PostGetCommentListLoader(mSelf, talkId4Save, commentInfo.getId(), "0", null);
                            }
                            setCommentList(postGetCommentListLoader.loadInBackground());
                        }
                    }).start();
                    onResume();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mSelf, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (mShowAppSetting[0]) {
                            onNeverAskedPermissions();
                        } else {
                            mShowAppSetting[0] = true;
                        }
                    } else {
                        mShowAppSetting[0] = false;
                    }
                    // The screen cannot load comments without storage access, so a storage denial
                    // always leaves it.
                    onBackPressed();
                }
                break;
            case CAMERA_RECORDER_REQUEST_PERMISSIONS_CALLBACK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhotoGallery();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mSelf, Manifest.permission.CAMERA)) {
                        if (mShowAppSetting[1]) {
                            onNeverAskedPermissions();
                        } else {
                            mShowAppSetting[1] = true;
                        }
                    } else {
                        mShowAppSetting[1] = false;
                    }
                }
                break;
            case AUDIO_RECORDER_REQUEST_PERMISSIONS_CALLBACK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callAudioRecorder();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mSelf, Manifest.permission.RECORD_AUDIO)) {
                        if (mShowAppSetting[2]) {
                            onNeverAskedPermissions();
                        } else {
                            mShowAppSetting[2] = true;
                        }
                    } else {
                        mShowAppSetting[2] = false;
                    }
                }
                break;
            case VIDEO_RECORDER_REQUEST_PERMISSIONS_CALLBACK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callVideoRecorder();
                } else {
                    // For video, the settings screen opens only when neither camera nor microphone
                    // may still show a rationale.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mSelf, Manifest.permission.CAMERA) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(mSelf, Manifest.permission.RECORD_AUDIO)
                            ) {
                        if (mShowAppSetting[3]) {
                            onNeverAskedPermissions();
                        } else {
                            mShowAppSetting[3] = true;
                        }
                    } else {
                        mShowAppSetting[3] = false;
                    }
                }
                break;
            case LOCATION_REQUEST_PERMISSIONS_CALLBACK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callLocationChooser();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mSelf, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (mShowAppSetting[4]) {
                            onNeverAskedPermissions();
                        } else {
                            mShowAppSetting[4] = true;
                        }
                    } else {
                        mShowAppSetting[4] = false;
                    }
                }
                break;
        }
    }

    /**
     * A toast first, then this app's settings screen, where the user can grant what was refused.
     */
    private void onNeverAskedPermissions() {
        Utils.showToast(mSelf, getString(R.string.message_denied_parmission));
        startActivity(createAppSettingsIntent(mSelf));
    }

    /**
     * Opens this app's details page: the standard settings action from Gingerbread on, else the
     * older InstalledAppDetails screen, whose package extra key is "pkg" on Froyo only. Returns
     * null when no activity resolves the intent.
     */
    @Nullable
    private Intent createAppSettingsIntent(Context context) {
        String packageName = context.getPackageName();
        Intent appSettingsIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            appSettingsIntent.setData(uri);
        } else {
            // Before Gingerbread, the package was accessed via Intent extras.
            appSettingsIntent = new Intent(Intent.ACTION_VIEW);
            appSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appSettingsIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            String pkgName = Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO
                    ? "pkg" : "com.android.settings.ApplicationPkgName";
            appSettingsIntent.putExtra(pkgName, packageName);
        }
        if (context.getPackageManager().resolveActivity(appSettingsIntent, 0) == null) {
            appSettingsIntent = null;
        }
        return appSettingsIntent;
    }

    /**
     * The field is cleared at once and empty text sends nothing. A new UUID serves as the
     * temporary id until the server answers with the real comment.
     */
    @OnClick(R.id.send)
    public void sendMessage() {
        final CommentInfo commentInfo = new CommentInfo();
        String message = messageEdit.getText().toString();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageEdit.setText("");
            }
        });

        if (!TextUtils.isEmpty(message)) {
            commentInfo.setComment(message);
            commentInfo.setId(UUID.randomUUID().toString());
            sendMessage(commentInfo);
        }
    }

    /**
     * Opens talk settings without a transition animation.
     */
    @OnClick(R.id.setting)
    public void setting() {
        Intent intent = new Intent(mSelf, EditTalkActivity.class);
        intent.putExtra("talkId", talkId);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Builds the attachment menu from mMenuInfo each time it opens; destination and location rows
     * are always present, while picture, video and sound rows follow their flags. A tap is matched
     * by row text rather than position, because which rows exist changes with the flags.
     */
    @OnClick(R.id.menu_button)
    public void menuBtn() {
        if (menu == null || !menu.isShowing()) {
            final ArrayList<String> rows = new ArrayList<>();

            if (mMenuInfo == null) {
                mMenuInfo = BizchatApplication.initBaseInfo(mSelf);
            }
            rows.add(getString(R.string.add_destination));
            if (mMenuInfo.isFlgChatImgThumbnail()) {
                rows.add(getString(R.string.choose_pic));
            }
            if (mMenuInfo.isFlgChatMovie()) {
                rows.add(getString(R.string.choose_video));
            }
            if (mMenuInfo.isFlgChatSound()) {
                rows.add(getString(R.string.choose_sound));
            }
            rows.add(getString(R.string.choose_location));
            // ファイルの場合、word、excel、powerpoint、pdf、テキスト全部禁止の場合、メニューに表示しない
            if (mMenuInfo.isFlgChatWord()
                    || mMenuInfo.isFlgChatExcel()
                    || mMenuInfo.isFlgChatPowerPoint()
                    || mMenuInfo.isFlgChatText()
                    || mMenuInfo.isFlgChatPdf()
                    ) {
                rows.add(getString(R.string.choose_file));
            }
            ListView listView = new ListView(this);
            menu = new AlertDialog.Builder(this)
                    .setTitle(R.string.handle_title)
                    .setPositiveButton(R.string.dialog_cancel_btn, null)
                    .setView(listView)
                    .create();
            listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
            listView.setScrollingCacheEnabled(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> items, View view, int position, long id) {
                    menu.cancel();
                    if (getString(R.string.add_destination).equals(rows.get(position))) {
                        callMemberList();
                    } else if (getString(R.string.choose_pic).equals(rows.get(position))) {
                        callPhotoGallery();
                    } else if (getString(R.string.choose_video).equals(rows.get(position))) {
                        callVideoRecorder();
                    } else if (getString(R.string.choose_sound).equals(rows.get(position))) {
                        callAudioRecorder();
                    } else if (getString(R.string.choose_location).equals(rows.get(position))) {
                        callLocationChooser();
                    } else if (getString(R.string.choose_file).equals(rows.get(position))) {
                        callFileChooser();
                    }
                }

            });
            menu.show();
        }
    }

    /**
     * Groups stamp names into rows of four, keyed 0 to 3, skipping empty names. Trace forward with
     * [a, b, c, d, e]: [{0:a,1:b,2:c,3:d}, {0:e}]. With reverse, used for history whose newest
     * entry is last, the same input gives [{0:e,1:d,2:c,3:b}, {0:a}].
     */
    private List<Map<Integer, String>> setStampMap(List<String> history, boolean reverse) {
        List<Map<Integer, String>> mapList = new ArrayList<>();
        Map<Integer, String> map = new LinkedHashMap<>();
        if (reverse) {
            for (int i = history.size() - 1; i >= 0; i--) {
                String file_name = history.get(i);
                if (!file_name.equals("")) {
                    if (map.size() != 0 && (map.size() % 4) == 0) {
                        mapList.add(map);
                        map = new LinkedHashMap<>();
                    }
                    map.put(map.size(), file_name);
                    if (i == 0) {
                        mapList.add(map);
                    }
                }
            }
        } else {
            for (int i = 0; i < history.size(); i++) {
                String file_name = history.get(i);
                if (!file_name.equals("")) {
                    if (map.size() != 0 && (map.size() % 4) == 0) {
                        mapList.add(map);
                        map = new LinkedHashMap<>();
                    }
                    map.put(map.size(), file_name);
                    if (i == (history.size() - 1)) {
                        mapList.add(map);
                    }
                }
            }
        }
        return mapList;
    }

    /**
     * With stamps loaded it toggles the panel. Otherwise, online, it loads the stamp set list in
     * the background, prunes local stamp files and history, builds one page per set plus the
     * history page, and opens the panel on the UI thread.
     */
    @OnClick(R.id.stamp_button)
    public void onClickStampButton() {
        if (adapter.getCount() > 0) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            if (stampLayout.getVisibility() == View.VISIBLE) {
                stampLayout.setVisibility(View.GONE);
                commentLayout.setVisibility(View.VISIBLE);
                // The destination bar comes back only when destinations are set.
                if (mToUserIdList.size() > 0) {
                    destinationLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Opening needs tabs; the history tab is selected each time the panel opens.
                if (mTabLayout.getChildCount() > 0) {
                    mTabLayout.getTabAt(0).setSelected(true);
                    stampLayout.setVisibility(View.VISIBLE);
                    commentLayout.setVisibility(View.GONE);
                    destinationLayout.setVisibility(View.GONE);
                }
            }
        } else {
            if (!NetUtils.isNetworkConnected(mSelf)) {
                Utils.showToast(mSelf, getString(R.string.dialog_no_net_msg));
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // The dialog object is reused between loads and cannot be dismissed by touching
                // outside it.
                if (mProgress == null) {
                    mProgress = new ProgressDialog(mSelf);
                    mProgress.setIndeterminate(true);
                    mProgress.setCanceledOnTouchOutside(false);
                }
                mProgress.setMessage(getString(R.string.getting_stamp));
                mProgress.show();
                LogUtils.i("StampLayoutVisible", "showProgress");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostGetStampSetListLoader loader = new PostGetStampSetListLoader(mSelf);
                        // The request runs on this background thread; the page views below are
                        // also built here and handed to the UI thread at the end.
                        final PostResult result = loader.loadInBackground();
                        if (!result.isResultOK(mSelf)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgress != null && mProgress.isShowing()) {
                                        mProgress.dismiss();
                                    }
                                }
                            });
                            ResultUtils.resultShowErrorProcess(mSelf, result);
                        } else {
                            Type listType = new TypeToken<List<GetStampSetListResponse>>() {
                            }.getType();
                            final List<GetStampSetListResponse> responses = new Gson().fromJson(result.getResult(), listType);
                            // A null list closes the dialog and shows the no-network toast.
                            if (responses == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mProgress != null && mProgress.isShowing()) {
                                            mProgress.dismiss();
                                        }
                                        Utils.showToast(mSelf, getString(R.string.dialog_no_net_msg));
                                    }
                                });
                                return;
                            }
                            //ローカルの削除されたスタンプzip+stamp_fileを消す
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<StampInfo> localStampInfoList = dataBaseHelper.selectAll(StampInfo.class);
                                    if (localStampInfoList.size() > 0) {
                                        for (StampInfo localStampInfo : localStampInfoList) {
                                            boolean nameFlg = false;
                                            for (int i = 0; i < responses.size(); i++) {
                                                GetStampSetListResponse response = responses.get(i);
                                                StampInfo stampInfo = response.getStampSet();
                                                if (localStampInfo.getId().equals(stampInfo.getId())) {
                                                    nameFlg = true;
                                                    break;

                                                }
                                            }
                                            if (!nameFlg) {
                                                File savePath = getFileStreamPath(localStampInfo.getName() + "_zip");
                                                if (savePath != null && savePath.exists()) {
                                                    //スタンプzipを消す
                                                    savePath.delete();
                                                    List<String> file_name_list = localStampInfo.getFile_name_list();
                                                    for (String file_name : file_name_list) {
                                                        File file = getFileStreamPath(file_name);
                                                        if (file != null && file.exists()) {
                                                            //スタンプファイルを消す
                                                            file.delete();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        LogUtils.i("StampLayoutVisible", "deleteFileIsEnd");
                                    }
                                }
                            }).start();
                            ListView historyListView = new ListView(mSelf);
                            final StampListAdapter historyStampList = new StampListAdapter(mSelf, R.layout.stamp_list_item, mSelf);
                            // Creates an empty history row the first time. Otherwise drops history
                            // entries whose stamp id, the part before the first "-" (entry "s1-f2"
                            // gives "s1"), is no longer in the answer; this relies on stamp ids
                            // containing no "-".
                            StampInfo historyStampInfo = dataBaseHelper.selectById(StampInfo.class, STAMP_CATEGORY_HISTORY);
                            if (historyStampInfo == null) {
                                historyStampInfo = new StampInfo(STAMP_CATEGORY_HISTORY);
                                historyStampInfo.setFile_name_list(new ArrayList<String>());
                                dataBaseHelper.insert(StampInfo.class, historyStampInfo);
                            } else {
                                // Entries to drop are collected first and removed afterwards,
                                // since removing inside the for-each would break the iteration.
                                List<String> removeList = new ArrayList<>();
                                List<String> history = historyStampInfo.getFile_name_list();
                                if (history == null) {
                                    history = new ArrayList<String>();
                                }
                                for (String file_name : history) {
                                    String id = file_name.split("-")[0];
                                    boolean nameFlg = false;
                                    for (int i = 0; i < responses.size(); i++) {
                                        GetStampSetListResponse response = responses.get(i);
                                        StampInfo stampInfo = response.getStampSet();
                                        if (stampInfo.getId().equals(id)) {
                                            nameFlg = true;
                                            break;
                                        }
                                    }
                                    if (!nameFlg) {
                                        removeList.add(file_name);
                                    }
                                }
                                for (String file_name : removeList) {
                                    history.remove(file_name);
                                }
                                LogUtils.i("StampLayoutVisible", "deleteFileHistoryIsEnd");
                                historyStampInfo.setFile_name_list(history);
                                dataBaseHelper.updateById(StampInfo.class, historyStampInfo, STAMP_CATEGORY_HISTORY);
                            }
                            // The history page is built newest first.
                            historyListView.setTag(historyStampInfo);
                            List<Map<Integer, String>> list = setStampMap(historyStampInfo.getFile_name_list(), true);
                            for (int i = 0; i < list.size(); i++) {
                                historyStampList.add(list.get(i));
                            }
                            historyListView.setDivider(null);
                            historyListView.setScrollingCacheEnabled(false);
                            historyListView.setAdapter(historyStampList);
                            adapter.addView(historyListView);
                            final List<StampInfo> stampInfoList = new ArrayList<StampInfo>();
                            // Pages are added in answer order after history, so page i + 1 shows
                            // responses.get(i); the tab provider relies on this with position - 1.
                            // Set pages start empty and are filled on first selection.
                            for (int i = 0; i < responses.size(); i++) {
                                ListView listView = new ListView(mSelf);
                                final StampListAdapter stampList = new StampListAdapter(mSelf, R.layout.stamp_list_item, mSelf);
                                listView.setDivider(null);
                                listView.setScrollingCacheEnabled(false);
                                listView.setAdapter(stampList);
                                adapter.addView(listView);
                                GetStampSetListResponse response = responses.get(i);
                                final StampInfo stampInfo = response.getStampSet();
                                StampInfo stampInfoTmp = dataBaseHelper.selectById(StampInfo.class, stampInfo.getId());
                                // Only sets with no stored row are collected for insertion. Their
                                // second file name is the tab icon, saved as "<id>-<name>"; a
                                // missing icon is downloaded, and setViewPager runs again
                                // afterwards so that tab is rebuilt with the picture.
                                if (stampInfoTmp == null) {
                                    stampInfoList.add(stampInfo);
                                    final List<String> fileNameList = stampInfo.getFile_name_list();
                                    Bitmap bitmap = Utils.readImageBitmap(mSelf, stampInfo.getId() + "-" + stampInfo.getFile_name_list().get(1));
                                    if (bitmap == null) {
                                        // Offline, the toast shows and the loading thread returns
                                        // here.
                                        if (!NetUtils.isNetworkConnected(mSelf)) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Utils.showToast(mSelf, getString(R.string.dialog_no_net_msg));
                                                }
                                            });
                                            return;
                                        } else {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PostGetStampFileLoader stampFileLoader = new PostGetStampFileLoader(mSelf, stampInfo.getId(), fileNameList.get(1));
                                                    if (FileUtils.fileSavePrivateDecode(mSelf, stampInfo.getId() + "-" + fileNameList.get(1), stampFileLoader.loadInBackground())) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mTabLayout.setViewPager(mViewPager);
                                                                LogUtils.i("StampLayoutVisible", "createList(Thread)：" + stampInfo.getName());
                                                            }
                                                        });
                                                    }
                                                }
                                            }).start();
                                        }
                                    }
                                }
                            }
                            LogUtils.i("StampLayoutVisible", "createListIsEnd");
                            // New sets are stored in one batch.
                            dataBaseHelper.insert(StampInfo.class, stampInfoList);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                            mViewPager.setAdapter(adapter);
                            // Keeps every page alive, so each page's adapter and loaded rows
                            // survive swiping; with four pages the limit is 3.
                            mViewPager.setOffscreenPageLimit(adapter.getCount() - 1);
                            // Tab 0 gets the history icon and the history row as tag. Set tabs get
                            // their stored icon and StampInfo tag; a set whose icon is not
                            // downloaded yet gets an untagged ProgressBar, which onPageSelected
                            // skips.
                            mTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
                                @Override
                                public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                                    ImageView view = new ImageView(mSelf);
                                    view.setAdjustViewBounds(true);
                                    view.setPadding(12, 12, 12, 12);
                                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    switch (position) {
                                        case 0:
                                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.history);
                                            view.setImageBitmap(bitmap);
                                            StampInfo stampInfo = dataBaseHelper.selectById(StampInfo.class, STAMP_CATEGORY_HISTORY);
                                            view.setTag(stampInfo);
                                            break;
                                        default:
                                            GetStampSetListResponse response = responses.get(position - 1);
                                            StampInfo stampInfoTmp = response.getStampSet();
                                            Bitmap bitmap1 = Utils.readImageBitmap(mSelf, stampInfoTmp.getId() + "-" + stampInfoTmp.getFile_name_list().get(1));
                                            if (bitmap1 == null) {
                                                return new ProgressBar(mSelf);
                                            }
                                            view.setImageBitmap(bitmap1);
                                            view.setTag(stampInfoTmp);
                                            break;
                                    }
                                    LogUtils.i("StampLayoutVisible", "setIcon：" + position);
                                    return view;
                                }
                            });

                            // A one-element array so the listener can replace it; it holds the
                            // adapter of the page shown last, whose images are cleared on each
                            // page change.
                            final StampListAdapter[] beforeAdapter = {historyStampList};
                            mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                                @Override
                                public void onPageSelected(final int position) {
                                    try {
                                        if (mStampProgress.getVisibility() == View.VISIBLE) {
                                            mStampProgress.setVisibility(View.GONE);
                                        }
                                        beforeAdapter[0].clearImageView();
                                        if (mTabLayout.getTabAt(position).getTag() != null) {
                                            final ListView listView = (ListView) ((ViewPagerAdapter) mViewPager.getAdapter()).getItem(position);
                                            final StampInfo stampInfo = (StampInfo) mTabLayout.getTabAt(position).getTag();
                                            listView.setTag(stampInfo);
                                            // The history page is rebuilt from the tab's StampInfo
                                            // on every selection, so stamps used since the last
                                            // visit appear first.
                                            if (STAMP_CATEGORY_HISTORY.equals(stampInfo.getId())) {
                                                final StampListAdapter stampList = (StampListAdapter) listView.getAdapter();
                                                if (stampList.getCount() > 0) {
                                                    stampList.clear();
                                                }
                                                List<String> history = stampInfo.getFile_name_list();
                                                List<Map<Integer, String>> list = setStampMap(history, true);
                                                for (int i = 0; i < list.size(); i++) {
                                                    stampList.add(list.get(i));
                                                }
                                                listView.setAdapter(stampList);
                                                beforeAdapter[0] = stampList;
                                            } else {
                                                // A set page is filled once, while its adapter is
                                                // empty: from the stored "<name>_zip" when
                                                // readZipFile finds files, else from a downloaded
                                                // zip when online.
                                                if (listView.getAdapter().getCount() <= 0) {
                                                    List<String> fileNameList = Utils.readZipFile(mSelf, stampInfo.getName() + "_zip", stampInfo.getId());
                                                    if (fileNameList.size() <= 0) {
                                                        if (NetUtils.isNetworkConnected(mSelf)) {
                                                            mStampProgress.setVisibility(View.VISIBLE);
                                                            // Downloads the set's zip, saves it as "<name>_zip",
                                                            // reads its file names and adds the rows on the UI
                                                            // thread, hiding the spinner.
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    PostGetStampZipLoader zipLoader = new PostGetStampZipLoader(mSelf, stampInfo.getId());
                                                                    if (FileUtils.fileSavePrivate(mSelf, stampInfo.getName() + "_zip", zipLoader.loadInBackground())) {
                                                                        final StampListAdapter stampListZip = (StampListAdapter) listView.getAdapter();
                                                                        List<String> file_name_list = Utils.readZipFile(mSelf, stampInfo.getName() + "_zip", stampInfo.getId());
                                                                        final List<Map<Integer, String>> lists = setStampMap(file_name_list, false);
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                for (int i = 0; i < lists.size(); i++) {
                                                                                    stampListZip.add(lists.get(i));
                                                                                }
                                                                                stampListZip.notifyDataSetChanged();
                                                                                beforeAdapter[0] = stampListZip;
                                                                                if (mStampProgress.getVisibility() == View.VISIBLE) {
                                                                                    mStampProgress.setVisibility(View.GONE);
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            }).start();
                                                        } else {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Utils.showToast(mSelf, getString(R.string.dialog_no_net_msg));
                                                                }
                                                            });
                                                        }
                                                    } else {
                                                        final StampListAdapter stampListZip = (StampListAdapter) listView.getAdapter();
                                                        final List<Map<Integer, String>> lists = setStampMap(fileNameList, false);
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                for (int i = 0; i < lists.size(); i++) {
                                                                    stampListZip.add(lists.get(i));
                                                                }
                                                                stampListZip.notifyDataSetChanged();
                                                                beforeAdapter[0] = stampListZip;
                                                                if (mStampProgress.getVisibility() == View.VISIBLE) {
                                                                    mStampProgress.setVisibility(View.GONE);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    } catch (OutOfMemoryError outOfMemoryError) {
                                        // Running out of memory while drawing stamps ends the
                                        // screen.
                                        outOfMemoryError.printStackTrace();
                                        finish();
                                    }
                                }
                            });
                                    mTabLayout.setViewPager(mViewPager);
                                    // Trace: a container 1800 pixels high gives a panel of (1800 /
                                    // 9) * 5 = 1000 and a tab row of 200.
                                    stampLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((container.getHeight() / 9) * 5)));
                                    mTabLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (container.getHeight() / 9)));
                                    mTabLayout.getTabAt(0).setSelected(true);
                                    stampLayout.setVisibility(View.VISIBLE);
                                    commentLayout.setVisibility(View.GONE);
                                    destinationLayout.setVisibility(View.GONE);
                                    mProgress.dismiss();
                                    LogUtils.i("StampLayoutVisible", "closeProgress");
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Serves a fixed list of views added once through addView; getItem returns the stored view,
     * and getItemPosition reports its index in that list.
     */
    class ViewPagerAdapter extends PagerAdapter {
        private final List<View> mViewList = new ArrayList<>();

        public View getItem(int position) {
            return mViewList.get(position);
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        public void addView(View pager) {
            mViewList.add(pager);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewGroup) container).removeView(getItem(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inserted at its page index and itself serves as the page key, which
            // isViewFromObject compares with equals.
            container.addView(getItem(position), position);
            return getItem(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return mViewList.indexOf(object);
        }
    }

    /**
     * Closes the panel, moves the chosen stamp to the end of the history list, and sends it as a
     * new comment.
     */
    @Override
    public void onSelectStamp(int list, int position, StampInfo list_stampInfo, String select_file_name) {
        //スタンプ画面を閉じる
        if (stampLayout.getVisibility() == View.VISIBLE) {
            stampButton.performClick();
        }

        // Tab 0's tag is the history StampInfo; its list is edited in place and written back
        // below.
        StampInfo stampInfo = (StampInfo) mTabLayout.getTabAt(0).getTag();
        List<String> history = stampInfo.getFile_name_list();
        // A stamp already in history is removed first, so it appears once and moves to the newest
        // end; the break stops the for-each right after the removal.
        for (String file_name : history) {
            if (select_file_name.equals(file_name)) {
                history.remove(select_file_name);
                break;
            }
        }
        // On the history page the stamp id comes from the name's prefix; on a set page it is that
        // set's id. Only the text after the last "-" is kept as the file name. Trace: "s1-f2"
        // chosen from history gives stamp id "s1", file "f2" and entry "s1-f2".
        String stamp_id;
        if (STAMP_CATEGORY_HISTORY.equals(list_stampInfo.getId())) {
            stamp_id = select_file_name.split("-")[0];
        } else {
            stamp_id = list_stampInfo.getId();
        }
        String file_name = select_file_name.substring(select_file_name.lastIndexOf("-") + 1);
        history.add(stamp_id + "-" + file_name);
        stampInfo.setFile_name_list(history);
        dataBaseHelper.updateById(StampInfo.class, stampInfo, STAMP_CATEGORY_HISTORY);
        mTabLayout.getTabAt(0).setTag(stampInfo);
        // When used from the history page, that page is redrawn at once to show the new order.
        if (STAMP_CATEGORY_HISTORY.equals(list_stampInfo.getId())) {
            ListView listView = (ListView) ((ViewPagerAdapter) mViewPager.getAdapter()).getItem(0);
            StampListAdapter stampList = (StampListAdapter) listView.getAdapter();
            stampList.clear();
            List<String> history2 = stampInfo.getFile_name_list();
            List<Map<Integer, String>> list2 = setStampMap(history2, true);
            for (int i = 0; i < list2.size(); i++) {
                stampList.add(list2.get(i));
            }
            listView.setAdapter(stampList);
        }
        final CommentInfo commentInfo = new CommentInfo();
        commentInfo.setId(UUID.randomUUID().toString());
        commentInfo.setTalk_id(talkId4Save);
        commentInfo.setCreated_id(myId);
        commentInfo.setComment_ts(Utils.getFormatDate(new Date()));
        commentInfo.setStatus(Constant.CommentStatus.SENDING.code());
        commentInfo.setStamp_id(stamp_id + "-" + file_name);
        // Shown at once with SENDING status. The temporary id is how the request finds the row
        // again.
        commentInfoList.add(commentInfo);
        commentListAdapter.notifyDataSetChanged();
        dataBaseHelper.insert(CommentInfo.class, commentInfo);
        // refresh re-reads the rows, which now include the inserted one, and rebuilds the shown
        // list.
        refresh();
        setViewPosition(commentListAdapter.getCount() - 1);
        sendStamp(commentInfo);
    }

    /**
     * Posts the stamp of a row stored under its temporary id, and settles that row: FAILED when the
     * request fails, else the server's comment. A failed stamp is sent again through here.
     */
    public void sendStamp(CommentInfo commentInfo) {
        final String tmpCommentId = commentInfo.getId();
        // "<stamp id>-<file name>", split as the adapter does to fetch the stamp's picture.
        final String[] data = commentInfo.getStamp_id().split("-");
        new Thread(new Runnable() {
            @Override
            public void run() {
                PostSendStampLoader sendRequest = new PostSendStampLoader(mSelf, talkId, data[0], data[1]);
                PostResult result = sendRequest.loadInBackground();
                // A failed request marks the stored row FAILED by its temporary id and redraws.
                if (!result.isResultOK(mSelf)) {
                    CommentInfo commentInfoResult = dataBaseHelper.selectById(CommentInfo.class, tmpCommentId);
                    commentInfoResult.setStatus(Constant.CommentStatus.FAILED.code());
                    dataBaseHelper.updateById(CommentInfo.class, commentInfoResult, tmpCommentId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                    ResultUtils.resultShowErrorProcess(mSelf, result);
                } else {
                    SendStampResponse response = new Gson().fromJson(result.getResult(), SendStampResponse.class);
                    // When the server's comment is already stored under its server id, for
                    // instance from a comment-list fetch, the temporary row is deleted; otherwise
                    // the temporary row is overwritten with the server's comment.
                    CommentInfo commentInfo = dataBaseHelper.selectById(CommentInfo.class, response.getComment().getId());
                    if (commentInfo == null) {
                        dataBaseHelper.updateById(CommentInfo.class, response.getComment(), tmpCommentId);
                    } else {
                        dataBaseHelper.delete(CommentInfo.class, "id=?", new String[]{tmpCommentId});
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        }).start();
    }

    @OnClick(R.id.file_chooser)
    public void onClickFileChooser() {
        callFileChooser();
    }

    /**
     * Re-reads this talk's rows and rebuilds commentInfoList with date tags. The comparison with
     * the current list must run before setCommentListDateTag clears it.
     */
    public void refresh() {
        List<CommentInfo> commentList = dataBaseHelper.selectCommentListByTalkId(talkId4Save);

        // 他人の新しいコメントがあれば「新しいコメントがあります」通知を出す
        if (commentList.size() > 0 && commentInfoList.size() > 0) {
            final CommentInfo newCommentInfo = commentList.get(commentList.size() - 1);
            final CommentInfo currentLatestCommentInfo = commentInfoList.get(commentInfoList.size() - 1);
            if (!newCommentInfo.isSameId(currentLatestCommentInfo) && !newCommentInfo.getCreated_id().equals(myId) // 他人のコメントあり、前の最新コメントより新しいなら
                    && currentLatestCommentInfo.isBeforeCommentTs(newCommentInfo)) {
                mNewCommentNotification.setVisibility(View.VISIBLE);
                mNewCommentNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // キーボードを隠す
                        hideKeyboard();
                        commentListView.clearFocus();
                        commentListView.requestFocusFromTouch();
                        setViewPosition(commentListAdapter.getCount() - 1);
                        mNewCommentNotification.setVisibility(View.GONE);
                        commentListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        setCommentListDateTag(commentList, null);
        if (commentListAdapter != null) {
            commentListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Settles destinations, stores the comment under its temporary id, redraws at once, then posts
     * it in the background and updates the row from the answer.
     */
    public void sendMessage(final CommentInfo commentInfo) {

        // メッセージ先の設定
        if (commentInfo.getTo_user_ids() == null || commentInfo.getTo_user_ids().size() <= 0) {
            // 宛先なし
            if (mToUserIdList.size() > 0) {
                // 宛先追加あり
                if (!TextUtils.isEmpty(mParentId)) {
                    commentInfo.setParent_id(mParentId);
                }
            }
            // A comment that already has destinations keeps them.
            commentInfo.setTo_user_ids(mToUserIdList);
        }

        // The comma string is built here, before mToUserIdList is cleared below, and it is what
        // the request sends. Trace: ["A", "B"] becomes "A,B".
        List<String> to_user_ids = commentInfo.getTo_user_ids();
        String to_user_id = "";
        for (String str : to_user_ids) {
            if (to_user_id.equals("")) {
                to_user_id += str;
            } else {
                to_user_id += ("," + str);
            }
        }

        commentInfo.setTalk_id(talkId4Save);
        commentInfo.setCreated_id(myId);
        commentInfo.setComment_ts(Utils.getFormatDate(new Date()));
        // Offline the row starts as FAILED, yet the request below is still made.
        if (NetUtils.isNetworkConnected(mSelf)) {
            commentInfo.setStatus(Constant.CommentStatus.SENDING.code());
        } else {
            commentInfo.setStatus(Constant.CommentStatus.FAILED.code());
        }
        final String tmpCommentId = commentInfo.getId();
        // An existing row with this id is updated rather than inserted again, so sending the same
        // comment again does not duplicate it.
        CommentInfo localCommentInfo = dataBaseHelper.selectById(CommentInfo.class, tmpCommentId);
        if (localCommentInfo != null) {
            // local保存対象が存在する
            dataBaseHelper.updateById(CommentInfo.class, commentInfo, tmpCommentId);
        } else {
            dataBaseHelper.insert(CommentInfo.class, commentInfo);
        }

        // Destinations and parent id apply to one send only.
        if (mToUserIdList.size() > 0) {
            mToUserIdList.clear();
            setDestinationUser();
        }
        mParentId = null;
        refresh();
        setViewPosition(commentListAdapter.getCount() - 1);

        final String finalUsers = to_user_id;
        // Posts text, location, parent id and the comma destination string for talkId4Save.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PostSendCommentLoader sendRequest = new PostSendCommentLoader(mSelf, talkId4Save, commentInfo.getComment(), commentInfo.getLocation(), commentInfo.getParent_id(), finalUsers);
                PostResult result = sendRequest.loadInBackground();
                // Failure marks the temporary row FAILED; the refresh after the branch redraws in
                // every case.
                if (!result.isResultOK(mSelf)) {
                    CommentInfo commentInfoResult = dataBaseHelper.selectById(CommentInfo.class, tmpCommentId);
                    commentInfoResult.setStatus(Constant.CommentStatus.FAILED.code());
                    dataBaseHelper.updateById(CommentInfo.class, commentInfoResult, tmpCommentId);
                    ResultUtils.resultShowErrorProcess(mSelf, result);
                } else {
                    SendCommentResponse response = new Gson().fromJson(result.getResult(), SendCommentResponse.class);

                    // A success without a comment body leaves the temporary row unchanged.
                    CommentInfo commentInfoResult = response.getComment();
                    if (commentInfoResult != null) {
                        // The talk id is set on the server comment before it replaces the
                        // temporary row.
                        commentInfoResult.setTalk_id(talkId4Save);
                        // 送信されたメッセージで仮IDのレコードを更新する
                        dataBaseHelper.updateById(CommentInfo.class, commentInfoResult, tmpCommentId);
                        if (commentInfoResult.getLocation() != null && !"".equals(commentInfoResult.getLocation())) {
                            // 位置情報あるなら、サムネイルのfile名を変換する
                            File file = new File(getFilesDir().getPath() + "/" + tmpCommentId + "_map");
                            // The map thumbnail was saved as <temporary id>_map in
                            // callLocationChooser. It is renamed to <server id>_map so it follows
                            // the comment.
                            file.renameTo(new File(getFilesDir().getPath() + "/" + commentInfoResult.getId() + "_map"));
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }).start();
    }

    /**
     * コメントリスト更新
     */
    private void setCommentList(PostResult result) {
        // A result that arrives after onPause (talkId is "") is dropped.
        if ("".equals(talkId)) {
            return;
        }
        if (!result.isResultOK(mSelf)) {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            ResultUtils.resultShowErrorProcess(mSelf, result);
        } else {
            // "false" means nothing to store; in that case, and after storing, initActivity
            // redraws on the UI thread, which also dismisses the loading dialog.
            if (!"false".equals(result.getResult())) {
                Type listType = new TypeToken<List<GetCommentListResponse>>() {
                }.getType();
                Gson gson = new GsonBuilder().serializeNulls().create();
                List<GetCommentListResponse> commentListResponseList = gson.fromJson(result.getResult(), listType);

                Map<String, String> talkUserRead;
                // talk_user_read is JSON mapping user ids to read times; insertComment copies
                // those into each comment's read ids. An empty string gives an empty map.
                if (talkInfo == null || "".equals(talkInfo.getTalk_user_read())) {
                    talkUserRead = new HashMap<String, String>();
                } else {
                    talkUserRead = JSON.parseObject(talkInfo.getTalk_user_read(), new TypeReference<Map<String, String>>() {
                    });
                }

                long startTimeTmp = System.currentTimeMillis();

                List<CommentInfo> commentInfos = new ArrayList<>();

                for (GetCommentListResponse response : commentListResponseList) {
                    CommentInfo commentInfo = response.getComment();
                    // insertComment returns new comments for the batch insert and null for rows it
                    // updated in place.
                    CommentInfo commentInfoTmp = insertComment(commentInfo, talkUserRead);
                    if (commentInfoTmp != null) {
                        commentInfos.add(commentInfoTmp);
                    }
                }

                // When every comment was already stored (insertComment updated them instead), the
                // screen is not rebuilt. An empty list still rebuilds it, closing the loading dialog.
                if (commentInfos.isEmpty() && !commentListResponseList.isEmpty()) {
                    return;
                }

                dataBaseHelper.insert(CommentInfo.class, commentInfos);

                long endTime = System.currentTimeMillis();
                LogUtils.i("time", "CommentListActivity - getCommentListCallback : " + commentListResponseList.size() + ":" + (endTime - startTimeTmp));

            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initActivity();
                }
            });
        }
    }

    /**
     * Handles the older-comments page from pull to refresh: stores new rows, rebuilds the list
     * with date tags, resets the adapter and scrolls so the row that was on top stays in view.
     */
    private void refreshCommentList(PostResult result) {
        // The spinner is stopped on every answer, before any early return.
        if (mSwipeRefreshLayout.isRefreshing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
        if ("".equals(talkId)) {
            return;
        }
        if (!result.isResultOK(mSelf)) {
            if (mProgress != null && mProgress.isShowing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.dismiss();
                    }
                });
                ResultUtils.resultShowErrorProcess(mSelf, result);
            }
        } else {
            if ("false".equals(result.getResult())) {
                return;
            }
            if (talkInfo == null) {
                return;
            }
            Type listType = new TypeToken<List<GetCommentListResponse>>() {
            }.getType();
            Gson gson = new GsonBuilder().serializeNulls().create();
            final List<GetCommentListResponse> commentListResponseList = gson.fromJson(result.getResult(), listType);

            Map<String, String> talkUserRead;
            if ("".equals(talkInfo.getTalk_user_read())) {
                talkUserRead = new HashMap<String, String>();
            } else {
                talkUserRead = JSON.parseObject(talkInfo.getTalk_user_read(), new TypeReference<Map<String, String>>() {
                });
            }

            long startTimeTmp = System.currentTimeMillis();

            List<CommentInfo> commentInfos = new ArrayList<>();
            for (GetCommentListResponse response : commentListResponseList) {
                CommentInfo commentInfo = response.getComment();
                CommentInfo commentInfoTmp = insertComment(commentInfo, talkUserRead);
                if (commentInfoTmp != null) {
                    commentInfos.add(commentInfoTmp);
                }
            }

            if (commentInfos.size() > 0) {
                dataBaseHelper.insert(CommentInfo.class, commentInfos);
            }

            long endTime = System.currentTimeMillis();
            LogUtils.i("time", "CommentListActivity - refresh : " + commentListResponseList.size() + ":" + (endTime - startTimeTmp));
            // get(0) is read before setCommentListDateTag clears the list. Trace: the old top row
            // is the tag for day 3. Fetching 20 comments from days 1 and 2 rebuilds the list as
            // tag 1, 10 rows, tag 2, 10 rows, tag 3 and so on; two tags come before day 3, so the
            // jump target is 20 + 2 = 22, the old top tag.
            int dateTagCount = 0;
            if (commentInfoList.size() > 0) {
                dateTagCount = setCommentListDateTag(dataBaseHelper.selectCommentListByTalkId(talkId), commentInfoList.get(0).getComment_ts());
            } else {
                dateTagCount = setCommentListDateTag(dataBaseHelper.selectCommentListByTalkId(talkId), null);
            }
            final int finalDateTagCount = dateTagCount;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    commentListView.setAdapter(commentListAdapter);
                    if (commentListResponseList.size() > 0 && commentListAdapter.getCount() > commentListResponseList.size() + finalDateTagCount) {
                        setViewPosition(commentListResponseList.size() + finalDateTagCount);
                    } else if (commentListResponseList.size() == 0) {
                        setViewPosition(0);
                    }
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Shows who has read a comment: a waiting dialog opens first, then a background thread builds
     * the member list and shows it over the waiting dialog if that is still up. Closing the list
     * dialog also cancels the waiting dialog.
     */
    @Override
    public void showReadUser(final CommentInfo commentInfo) {

        final AlertDialog alertDialog = new AlertDialog.Builder(mSelf)
                .setMessage(getString(R.string.get_member_progress_message)).create();
        alertDialog.show();

        final AlertDialog userListDialog = new AlertDialog.Builder(mSelf)
                .setPositiveButton(R.string.dialog_confirm_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (alertDialog.isShowing()) {
                            alertDialog.cancel();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (alertDialog.isShowing()) {
                            alertDialog.cancel();
                        }
                    }
                })
                .create();

        new Thread(new Runnable() {
            @Override
            public void run() {
                updateTalkInfo(); // talkinfoをアップデートする
                // Members are taken from the refreshed talk row, leaving out the signed-in user.
                // The title shows read and member counts: 3 readers among 5 other members gives "(
                // 3 / 5 )".
                List<String> readMembers = commentInfo.getRead_id_list();
                List<UserInfo> userInfos = new ArrayList<UserInfo>();
                String[] members = talkInfo.getMemberList().split(",");
                for (String member_id : members) {
                    if (!BizchatApplication.getBaseInfo(mSelf).getUserId().equals(member_id)) {
                        UserInfo userInfo = dataBaseHelper.selectById(UserInfo.class, member_id);
                        userInfos.add(userInfo);
                    }
                }
                ListView listView = new ListView(mSelf);
                final UserListAdapterForRead adapter = new UserListAdapterForRead(mSelf, userInfos, readMembers);
                listView.setAdapter(adapter);

                userListDialog.setTitle(getString(R.string.read_user_list_title) + "( " + readMembers.size() + " / " + userInfos.size() + " )");
                userListDialog.setView(listView);
                if (alertDialog.isShowing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userListDialog.show();
                        }
                    });
                }
            }
        }).start();
    }

    private List<String> getReadMember(CommentInfo commentInfo, Map<String, String> talkUserRead) {

        List<String> readMembers = new ArrayList<>();
        Iterator<Map.Entry<String, String>> iterator = talkUserRead.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue() == null) {
                continue;
            }
            if (!BizchatApplication.getBaseInfo(mSelf).getUserId().equals(entry.getKey())) {
                if (Utils.earlier(commentInfo.getComment_ts(), entry.getValue()) || commentInfo.getComment_ts().equals(entry.getValue())) {
                    readMembers.add(entry.getKey());
                }
            }
        }
        return readMembers;
    }

    /**
     * Called with null from the title long press and from the member dialog. A user already listed
     * only gets a toast; the first non-empty comment id becomes the parent and later ones do not
     * replace it.
     */
    @Override
    public void addDestinationUser(final String commentId, final String userId) {
        if (mToUserIdList.indexOf(userId) != -1) {
            Utils.showToast(mSelf, getString(R.string.added_destination));
        } else {
            if (TextUtils.isEmpty(mParentId)) {
                mParentId = commentId;
            }
            mToUserIdList.add(userId);
            setDestinationUser();
        }
    }

    private void setDestinationUser() {
        destinationTable.removeAllViews();
        if (mToUserIdList.size() <= 0) {
            destinationLayout.setVisibility(View.GONE);
        } else {
            destinationLayout.setVisibility(View.VISIBLE);
            getLayoutInflater().inflate(R.layout.destination_user_table_raw, destinationTable);
            destinationFoldingIcon.setVisibility(View.INVISIBLE);
            for (final String userId : mToUserIdList) {
                ViewGroup tr = (ViewGroup) destinationTable.getChildAt(destinationTable.getChildCount() - 1);
                if (tr.getChildCount() >= 2) {
                    getLayoutInflater().inflate(R.layout.destination_user_table_raw, destinationTable);
                    tr = (ViewGroup) destinationTable.getChildAt(destinationTable.getChildCount() - 1);
                }
                getLayoutInflater().inflate(R.layout.destination_button, tr);
                final FrameLayout addUser = (FrameLayout) tr.getChildAt(tr.getChildCount() - 1);
                final TextView userName = (TextView) addUser.findViewById(R.id.user_name);
                final TextView deleteButton = (TextView) addUser.findViewById(R.id.delete_button);
                if (userId.equals(DESTINATION_ALL)) {
                    userName.setText("@" + userId);
                } else {
                    UserInfo userInfo = dataBaseHelper.selectById(UserInfo.class, userId);
                    userName.setText("@" + userInfo.getDisp());
                }
                // Name and delete button overlap in one frame: the name is padded right by the
                // button width and the button padded left by the name width. Trace: name 120 wide,
                // button 40: name right padding 40, button left padding grows by 120.
                userName.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int userNameWidth = userName.getMeasuredWidth();
                deleteButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int deleteButtonWidth = deleteButton.getMeasuredWidth();
                userName.setPadding(0, 0, deleteButtonWidth, 0);
                deleteButton.setPadding(deleteButton.getPaddingLeft() + userNameWidth, 0, 0, 0);
                addUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ViewGroup) addUser.getParent()).removeView(addUser);
                        mToUserIdList.remove(userId);
                        setDestinationUser();
                    }
                });
            }

            // After layout, the last button of each row whose name wraps past one line, in a row
            // with other buttons, moves to a new row and the fold icon is set. The count is taken
            // first, so rows added by these posts are not revisited.
            final int tableCount = destinationTable.getChildCount();
            for (int i = 0; i < tableCount; i++) {
                final ViewGroup[] tr = {(ViewGroup) destinationTable.getChildAt(i)};
                final FrameLayout user = (FrameLayout) tr[0].getChildAt(tr[0].getChildCount() - 1);
                user.post(new Runnable() {
                    @Override
                    public void run() {
                        if (((TextView) user.findViewById(R.id.user_name)).getLineCount() > 1 && tr[0].getChildCount() > 1) {
                            tr[0].removeView(user);
                            getLayoutInflater().inflate(R.layout.destination_user_table_raw, destinationTable);
                            tr[0] = (ViewGroup) destinationTable.getChildAt(destinationTable.getChildCount() - 1);
                            tr[0].addView(user);
                            setDestinationFoldingIcon();
                        }
                    }
                });
            }
            // Two or more rows make the bar foldable.
            if (destinationTable.getChildCount() >= 2) {
                setDestinationFoldingIcon();
            }
        }
    }

    /**
     * Rows after the first fold and unfold together, keyed on row 1's visibility. Callers run this
     * only with at least two rows. If row 1 is already folded, the click at the end unfolds the
     * table.
     */
    private void setDestinationFoldingIcon() {
        destinationFoldingIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_more_black_36dp, null));
        destinationFoldingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (destinationTable.getChildCount() > 1) {
                    boolean visibility = destinationTable.getChildAt(1).getVisibility() != View.VISIBLE;
                    if (visibility) {
                        destinationFoldingIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_more_black_36dp, null));
                    } else {
                        destinationFoldingIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_less_black_36dp, null));
                    }
                    for (int i = 1; i < destinationTable.getChildCount(); i++) {
                        if (visibility) {
                            destinationTable.getChildAt(i).setVisibility(View.VISIBLE);
                        } else {
                            destinationTable.getChildAt(i).setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        destinationFoldingIcon.setVisibility(View.VISIBLE);
        if (destinationTable.getChildAt(1).getVisibility() == View.GONE) {
            destinationFoldingIcon.performClick();
        }
    }

    /**
     * Clears commentInfoList and refills it from commentInfos, putting a CommentInfo with id "tag"
     * before the first comment of each day and skipping a row whose id repeats the one just added.
     * Returns how many tags come before the day of beforeTopCommentTs; with null it returns 0.
     */
    private int setCommentListDateTag(List<CommentInfo> commentInfos, String beforeTopCommentTs) {
        int tagCount = 0;
        commentInfoList.clear();
        String date = "";
        boolean isAfterDay = false;
        for (CommentInfo item : commentInfos) {
            if (!"tag".equals(item.getId()) && !DateUtils.isSameDay(date, item.getComment_ts())) {
                date = item.getComment_ts();
                // A tag is never added right after another tag.
                if (commentInfoList.size() <= 0 || !"tag".equals(commentInfoList.get(commentInfoList.size() - 1).getId())) {
                    CommentInfo dateComment = new CommentInfo("tag", DateUtils.getShowDateForCommentList(date));
                    // A tag carries its day's first comment time, which refreshCommentList later
                    // reads from the top row.
                    dateComment.setComment_ts(item.getComment_ts());
                    commentInfoList.add(dateComment);
                    // 前回の先頭コメントの日より前に追加された日付タグを数える
                    if (DateUtils.isSameDay(date, beforeTopCommentTs)) {
                        isAfterDay = true;
                    }
                    if (beforeTopCommentTs != null && !isAfterDay) {
                        tagCount++;
                    }
                }
            }
            // Consecutive rows with the same id are added once.
            if (commentInfoList.size() <= 0 || !item.getId().equals(commentInfoList.get(commentInfoList.size() - 1).getId())) {
                commentInfoList.add(item);
            }
        }
        return tagCount;
    }

    /**
     * リストの指定位置に移動
     */
    private void setViewPosition(int position) {
        // The scrolling cache is off during the jump and turned back on afterwards.
        commentListView.setScrollingCacheEnabled(false);
        commentListView.setSelection(position);
        commentListView.setScrollingCacheEnabled(true);
    }

    /**
     * DBのコメントでリストを初期化する
     */
    private void initActivity() {
        List<CommentInfo> commentList = dataBaseHelper.selectCommentListByTalkId(talkId);
        boolean bottom = false;
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        // On the first call (no adapter yet), online with no stored comments, a non-cancelable
        // progress dialog shows and the list ends at the bottom. The dialog is dismissed at the
        // start of the next initActivity call, after the fetch, even when the talk has no comments.
        if (NetUtils.isNetworkConnected(mSelf) && commentList.isEmpty() && commentListAdapter == null) {
            mProgress = new ProgressDialog(mSelf);
            mProgress.setIndeterminate(true);
            mProgress.setMessage(getString(R.string.get_comment_progress_message));
            mProgress.setCancelable(false);
            mProgress.setCanceledOnTouchOutside(false);
            if (!mSelf.isFinishing()) {
                mProgress.show();
            }
            bottom = true;

        } else {
            // When the newest stored row differs from the newest shown one, a new comment arrived
            // and the list ends at the bottom.
            if (!commentInfoList.isEmpty() && !commentList.get(commentList.size() - 1).getId().
                    equals(commentInfoList.get(commentInfoList.size() - 1).getId())) {
                bottom = true;
            }
            setCommentListDateTag(commentList, null);
        }
        // The adapter is created once over commentInfoList; later rebuilds change that list in
        // place, so notifyDataSetChanged is enough.
        if (commentListAdapter == null) {
            commentListAdapter = new CommentListAdapter(mSelf, commentInfoList, talkType);
            commentListView.setAdapter(commentListAdapter);
        }
        commentListAdapter.notifyDataSetChanged();
        if (bottom) {
            setViewPosition(commentListAdapter.getCount() - 1);
        }
        updateTalkInfo();
    }

    /*
     * ユーザ選択画面へ
     */
    private void callMemberList() {
        // A waiting dialog shows while a thread collects members other than the signed-in user and
        // those already chosen; the picker opens only while the waiting dialog is still up.
        final AlertDialog alertDialog = new AlertDialog.Builder(mSelf)
                .setMessage(getString(R.string.get_member_progress_message)).create();
        alertDialog.show();

        final List<UserInfo> userInfoList = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ユーザ取得
                ArrayList<String> list = new ArrayList<>(Arrays.asList(talkInfo.getMemberList().split(",")));
                for (String id : list) {
                    if (!BizchatApplication.getBaseInfo(mSelf).getUserId().equals(id)) {
                        if (mToUserIdList.indexOf(id) < 0) {
                            UserInfo userInfo = dataBaseHelper.selectById(UserInfo.class, id);
                            userInfoList.add(userInfo);
                        }
                    }
                }

                final UserListAdapter adapter = new UserListAdapter(mSelf, userInfoList);
                ListView listView = new ListView(mSelf);
                listView.setAdapter(adapter);
                listView.setScrollingCacheEnabled(false);
                final AlertDialog.Builder builder = new AlertDialog.Builder(mSelf)
                        .setTitle(R.string.choose_member_title)
                        .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Each checked user is added as a destination with no parent
                                // comment; closing the picker in any way cancels the waiting
                                // dialog.
                                for (int k = 0; k < adapter.getCount(); k++) {
                                    if (adapter.isChecked(k)) {
                                        addDestinationUser(null, ((UserInfo) adapter.getItem(k)).getId());
                                    }
                                }
                                if (alertDialog.isShowing()) {
                                    alertDialog.cancel();
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (alertDialog.isShowing()) {
                                    alertDialog.cancel();
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (alertDialog.isShowing()) {
                                    alertDialog.cancel();
                                }
                            }
                        })
                        .setView(listView);
                if (alertDialog.isShowing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            builder.create().show();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Needs camera permission; otherwise it opens the picker for one item with a camera entry and
     * JPEG quality 10 crop options. callVideoRecorder builds the same picker with setMode(1) and
     * no crop options; the pick returns through onActivityResult.
     */
    private void callPhotoGallery() {
        if (ContextCompat.checkSelfPermission(mSelf, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mSelf, new String[]{Manifest.permission.CAMERA}, CAMERA_RECORDER_REQUEST_PERMISSIONS_CALLBACK);
        } else {
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setCompressionQuality(10);
            new PickConfig.Builder(this)
                    .maxPickSize(1)
                    .isneedcamera(true)
                    .spanCount(4)
                    .actionBarcolor(Color.parseColor("#E2E2E2"))
                    .isneedcrop(false)
                    .setUropOptions(options)
                    .isSqureCrop(true)
                    .pickMode(PickConfig.MODE_SINGLE_PICK)
                    .setMode(0)
                    .build();
        }
    }

    /**
     * Needs microphone permission. Swaps the comment input for the recorder, resets the record
     * button's icon, colours and listener, hides pause, and zeroes the timer.
     */
    private void callAudioRecorder() {
        if (ContextCompat.checkSelfPermission(mSelf, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mSelf, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_RECORDER_REQUEST_PERMISSIONS_CALLBACK);
        } else {
            commentLayout.setVisibility(View.GONE);
            menuLayout.setVisibility(View.GONE);
            recorderLayout.setVisibility(View.VISIBLE);
            mRecordButton.setImageResource(R.drawable.ic_mic_white_36dp);
            mRecordButton.setColorNormal(getResources().getColor(R.color.primary));
            mRecordButton.setColorPressed(getResources().getColor(R.color.primary_dark));
            mRecordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each press alternates between starting and stopping; onRecord replaces this
                    // listener once recording stops.
                    onRecord(mStartRecording);
                    mStartRecording = !mStartRecording;
                }
            });
            mPauseButton.setVisibility(View.GONE);
            mPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPauseRecord(mPauseRecording);
                    mPauseRecording = !mPauseRecording;
                }
            });
            mChronometer.setBase(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Requests only what is missing, both permissions together when both are absent; all three
     * requests share one code, whose case re-runs this method after a grant.
     */
    private void callVideoRecorder() {
        if (ContextCompat.checkSelfPermission(mSelf, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mSelf, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mSelf, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, VIDEO_RECORDER_REQUEST_PERMISSIONS_CALLBACK);
        } else if (ContextCompat.checkSelfPermission(mSelf, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mSelf, new String[]{Manifest.permission.RECORD_AUDIO}, VIDEO_RECORDER_REQUEST_PERMISSIONS_CALLBACK);
        } else if (ContextCompat.checkSelfPermission(mSelf, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mSelf, new String[]{Manifest.permission.CAMERA}, VIDEO_RECORDER_REQUEST_PERMISSIONS_CALLBACK);
        } else {
            new PickConfig.Builder(this)
                    .maxPickSize(1)
                    .isneedcamera(true)
                    .spanCount(4)
                    .actionBarcolor(Color.parseColor("#E2E2E2"))
                    .isneedcrop(false)
                    .isSqureCrop(true)
                    .pickMode(PickConfig.MODE_SINGLE_PICK)
                    .setMode(1)
                    .build();
        }
    }

    /**
     * The flags go to the file list so it can offer only allowed types; the pick returns through
     * onActivityResult.
     */
    private void callFileChooser() {
        Intent intent = new Intent(mSelf, FileListActivity.class);
        if (mMenuInfo == null) {
            mMenuInfo = BizchatApplication.initBaseInfo(mSelf);
        }
        intent.putExtra("flg_chat_word", mMenuInfo.isFlgChatWord());
        intent.putExtra("flg_chat_excel", mMenuInfo.isFlgChatExcel());
        intent.putExtra("flg_chat_powerpoint", mMenuInfo.isFlgChatPowerPoint());
        intent.putExtra("flg_chat_text", mMenuInfo.isFlgChatText());
        intent.putExtra("flg_chat_pdf", mMenuInfo.isFlgChatPdf());
        // The request code matches the case in onActivityResult.
        startActivityForResult(intent, FileListActivity.FILE_LIST_CODE);
    }

    /**
     * Checks Google Play services first: a resolvable problem shows its dialog, anything else a
     * cannot-get-location message. Then fine location permission is needed, then a confirm dialog.
     */
    private void callLocationChooser() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, Constant.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mSelf);
                builder.setTitle(R.string.choose_location);
                builder.setMessage(R.string.get_location_impossible);
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        } else {
            if (ContextCompat.checkSelfPermission(mSelf, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mSelf, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_PERMISSIONS_CALLBACK);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mSelf);
                builder.setTitle(R.string.choose_location);
                builder.setMessage(R.string.dialog_send_location);

                builder.setPositiveButton(R.string.dialog_confirm_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final LocationGooglePlayServicesProvider provider = new LocationGooglePlayServicesProvider();
                        provider.setCheckLocationSettings(true);
                        SmartLocation smartLocation = new SmartLocation.Builder(mSelf).logging(true).build();
                        // The first location fix becomes a comment with location
                        // "latitude,longitude,accuracy,provider" under a new temporary id, and
                        // updates are stopped after it.
                        smartLocation.location(provider).start(new OnLocationUpdatedListener() {
                            @Override
                            public void onLocationUpdated(Location location) {
                                final CommentInfo commentInfo = new CommentInfo();
                                String tmpCommentId = UUID.randomUUID().toString();
                                commentInfo.setId(tmpCommentId);
                                commentInfo.setLocation(location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy() + "," + location.getProvider());
                                // The thumbnail is saved as <temporary id>_map and renamed to
                                // <server id>_map after sending.
                                NetUtils.saveGoogleMapThumbnail(location.getLatitude(), location.getLongitude(), tmpCommentId, mSelf, null);
                                sendMessage(commentInfo);
                                new SmartLocation.Builder(mSelf).build().location(provider).stop();
                            }
                        });
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

    }

    /**
     * コメントをローカルに保存する
     */
    private CommentInfo insertComment(CommentInfo commentInfo, Map<String, String> userReadMap) {
        // Returns the comment for the caller's batch insert when it has no row yet, or null after
        // updating an existing row. Either way, each user other than the signed-in one whose read
        // time passes the check (Utils.earlier(comment time, read time) or equal strings) is added
        // to the comment's read ids.
        CommentInfo commentInfoTmp = dataBaseHelper.selectById(CommentInfo.class, commentInfo.getId());
        if (commentInfoTmp == null) {
            // local保存対象がない場合
            // 新規、ローカル保存
            if (null != userReadMap) {
                for (Map.Entry<String, String> entry : userReadMap.entrySet()) {
                    if (Utils.earlier(commentInfo.getComment_ts(), entry.getValue()) || commentInfo.getComment_ts().equals(entry.getValue())) {
                        if (!entry.getKey().equals(BizchatApplication.getBaseInfo(mSelf).getUserId())) {
                            // 既読状態を保存する、自分を除く
                            commentInfo.addRead_id_list(entry.getKey());
                        }
                    }
                }
            }
            // Only new rows get the talk id set here.
            commentInfo.setTalk_id(talkId);
            commentInfoTmp = commentInfo;
        } else {
            // local保存対象が存在する
            if (null != userReadMap) {
                for (Map.Entry<String, String> entry : userReadMap.entrySet()) {
                    if (Utils.earlier(commentInfo.getComment_ts(), entry.getValue()) || commentInfo.getComment_ts().equals(entry.getValue())) {
                        if (!entry.getKey().equals(BizchatApplication.getBaseInfo(mSelf).getUserId())) {
                            // 既読状態を保存する、自分を除く
                            commentInfo.addRead_id_list(entry.getKey());
                        }
                    }
                }
            }
            dataBaseHelper.updateById(CommentInfo.class, commentInfo, commentInfo.getId());
            commentInfoTmp = null;
        }
        return commentInfoTmp;
    }

    /************************************
     * 　Upload 関数
     * ************************************
     */
    private UploadNotificationConfig getNotificationConfig(@NonNull String filename) {
        return new UploadNotificationConfig()
                .setIcon(R.drawable.ic_upload)
                .setTitle(filename)
                .setInProgressMessage(getString(R.string.uploading))
                .setCompletedMessage(getString(R.string.upload_success))
                .setErrorMessage(getString(R.string.upload_error))
                .setAutoClearOnSuccess(true)
                .setClearOnAction(true)
                .setRingToneEnabled(true);
    }

    private void addUploadToList(final String uploadID, String filename) {
        View uploadProgressView = getLayoutInflater().inflate(R.layout.view_upload_progress, null);
        UploadProgressViewHolder viewHolder = new UploadProgressViewHolder(uploadProgressView, filename);
        viewHolder.uploadId = uploadID;
        uploadProgressHolders.put(uploadID, viewHolder);
    }

    private void logSuccessfullyUploadedFiles(List<String> files) {
        for (String f : files) {
            LogUtils.i(TAG, "Success:" + f);
        }
    }

    /**
     * アップロードファイル
     *
     * @param filePath
     */
    public void uploadFile(final String filePath, String type) {
        if (mMenuInfo == null) {
            mMenuInfo = BizchatApplication.initBaseInfo(mSelf);
        }
        boolean cannotUpload = false;
        // Trace: ".docx" with the word flag off sets cannotUpload and shows the toast.
        if (!mMenuInfo.isFlgChatWord() && word.indexOf(type) >= 0) {
            // word
            // not allow
            cannotUpload = true;
        }
        if (!mMenuInfo.isFlgChatExcel() && excel.indexOf(type) >= 0) {
            // excel
            // not allow
            cannotUpload = true;
        }
        if (!mMenuInfo.isFlgChatPowerPoint() && powerPoint.indexOf(type) >= 0) {
            // powerpoint
            // not allow
            cannotUpload = true;
        }
        if (!mMenuInfo.isFlgChatText() && ".txt".equals(type)) {
            // text
            // not allow
            cannotUpload = true;
        }

        if (!mMenuInfo.isFlgChatPdf() && ".pdf".equals(type)) {
            // pdf
            // not allow
            cannotUpload = true;
        }

        if (cannotUpload) {
            Utils.showToast(mSelf, getString(R.string.is_cant_send_file));
            return;
        }

        final File file = new File(filePath);
        final long fileLength = file.length();
        // 10MBを超えるファイルは送信しない
        if (fileLength > Constant.FILE_TYPE.MAX_FILE_SIZE) {
            Utils.showToast(mSelf, getString(R.string.over_file_size));
            return;
        }
        final CommentInfo commentInfo = new CommentInfo();

        commentInfo.setTalk_id(talkId4Save);
        commentInfo.setCreated_id(myId);
        commentInfo.setComment_ts(Utils.getFormatDate(new Date()));
        if (NetUtils.isNetworkConnected(mSelf)) {
            commentInfo.setStatus(Constant.CommentStatus.SENDING.code());
        } else {
            commentInfo.setStatus(Constant.CommentStatus.FAILED.code());
        }
        // This row has no comment id; the row id returned by insert below identifies it later.
        FileInfo fileInfo = new FileInfo(file.getName(), String.valueOf(fileLength), type);
        commentInfo.setFile_info(fileInfo);
        // Shown at once; refresh below then rebuilds the list from the database.
        commentInfoList.add(commentInfo);
        commentListAdapter.notifyDataSetChanged();

        //送信したのファイルは存在するなら、消える
        CommentInfo localCommentInfo = dataBaseHelper.selectOne(CommentInfo.class, null, "file_info=?", new String[]{new Gson().toJson(commentInfo.getFile_info())}, null, null, null);
        if (localCommentInfo != null) {
            commentInfoList.remove(localCommentInfo);
            dataBaseHelper.delete(CommentInfo.class, "file_info=?", new String[]{new Gson().toJson(commentInfo.getFile_info())});
        }

        final long id = dataBaseHelper.insert(CommentInfo.class, commentInfo);
        refresh();
        setViewPosition(commentListAdapter.getCount() - 1);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posts the file for talkId4Save; the other three arguments are null.
                PostSendCmtFileLoader sendRequest = new PostSendCmtFileLoader(mSelf, talkId4Save, file, null, null, null);

                PostResult result = sendRequest.loadInBackground();

                // Unlike text comments, a failed upload deletes its row instead of marking it
                // FAILED.
                if (!result.isResultOK(mSelf)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dataBaseHelper.delete(CommentInfo.class, "_id=?", new String[]{id + ""});
                            refresh();
                        }
                    });
                    ResultUtils.resultShowErrorProcess(mSelf, result);
                } else {
                    // Server comment already stored: the temporary row is deleted; otherwise the
                    // temporary row, found by row id, is overwritten.
                    SendCommentResponse response = JSON.parseObject(result.getResult(), SendCommentResponse.class);
                    CommentInfo cInfo = dataBaseHelper.selectById(CommentInfo.class, response.getComment().getId());
                    if (cInfo == null) {
                        dataBaseHelper.update(CommentInfo.class, response.getComment(), "_id=?", new String[]{id + ""});
                    } else {
                        dataBaseHelper.delete(CommentInfo.class, "_id=?", new String[]{id + ""});
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                    //file copy（コメントID_bizchat_ファイル名）
                    File localFile = new File(getFilesDir().getPath() + "/" + response.getComment().getId() + "_bizchat_" + file.getName());
                    if (!localFile.exists()) {
                        FileUtils.copy(file.getPath(), localFile.getPath());
                    }
                }
            }
        }).start();
    }

    /**
     * View holder for an upload state
     */
    class UploadProgressViewHolder {
        @Bind(R.id.uploadTitle)
        TextView uploadTitle;
        @Bind(R.id.uploadProgress)
        ProgressBar progressBar;
        View itemView;
        String uploadId;

        UploadProgressViewHolder(View view, String filename) {
            itemView = view;
            ButterKnife.bind(this, itemView);

            progressBar.setMax(100);
            progressBar.setProgress(0);
            uploadTitle.setText(getString(R.string.upload_progress, filename));
        }

        @OnClick(R.id.cancelUploadButton)
        void onCancelUploadClick() {
            if (uploadId != null) {
                UploadService.stopUpload(uploadId);
            }
        }
    }

    /* *******************************************
     * 　メニューを隠すか表示メソッド
     */

    private void setMenuStatus(boolean open) {
        if (open) {
            menuLayout.setVisibility(View.VISIBLE);
            menuBtn.setText(" ―");
        } else {
            commentLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            menuBtn.setText(" +");
        }
    }

    /**
     * talk情報をアップデート
     */
    private void updateTalkInfo() {

        // Does nothing while paused (talkId is ""). Falls back to talkId4Save when talkId finds no
        // row, then marks the talk read, visible and opened, and broadcasts update_talk_list with
        // its id.
        if (!TextUtils.isEmpty(talkId)) {
            talkInfo = dataBaseHelper.selectById(TalkInfo.class, talkId);
            if (talkInfo == null) {
                talkInfo = dataBaseHelper.selectById(TalkInfo.class, talkId4Save);
                if (talkInfo == null) {
                    return;
                }
            }
            talkInfo.setUnread_cnt("0");
            talkInfo.setVisible(1);
            talkInfo.setOpened(1);
            dataBaseHelper.updateById(TalkInfo.class, talkInfo, talkInfo.getId());

            Intent sendIntent = new Intent("update_talk_list");
            sendIntent.putExtra("talkId", talkInfo.getId());
            sendBroadcast(sendIntent);
        }
    }

    /* *******************************************
     * 　録音機能
     */

    // 録音用の変数
    Intent recordingServiceIntent;
    /**
     * true means the next record press starts recording.
     */
    private boolean mStartRecording = true;
    /**
     * true means the next pause press pauses the timer.
     */
    private boolean mPauseRecording = true;
    private String audioFilePath = "";
    /**
     * Non-positive offset between the timer base and the time of pausing, restored on resume.
     */
    private long timeWhenPaused = 0;

    // 録音開始・停止
    private void onRecord(boolean start) {
        recordingServiceIntent = new Intent(mSelf, RecordingService.class);
        if (start) {
            // 録音ボタンを停止アイコンに切り替える
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_media_stop);
            mRecordButton.setImageBitmap(bitmap);
            mPauseButton.setVisibility(View.VISIBLE);
            mPauseButton.setImageResource(R.drawable.ic_media_pause);
            Utils.showToast(mSelf, getString(R.string.toast_recording_start));
            audioFilePath = getFilesDir().getPath() + "/" + UUID.randomUUID().toString() + ".aac";
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();

            recordingServiceIntent.putExtra("file_path", audioFilePath);
            mSelf.startService(recordingServiceIntent);
            // 録音中は画面を消さない
            mSelf.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {
            // 一時停止ボタンを送信ボタンに切り替える
            Bitmap sendBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.send);
            mPauseButton.setImageBitmap(sendBitmap);
            mPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 録音画面を隠して、録音ファイルを送信する
                    setMenuStatus(false);
                    recorderLayout.setVisibility(View.GONE);
                    uploadFile(audioFilePath, "sound");
                }
            });
            // 録音ボタンを再生ボタンに切り替える
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_media_play);
            mRecordButton.setImageBitmap(bitmap);
            mRecordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Plays the recording in another app, with read permission granted on the URI
                    // from FileUtils.getFileUri.
                    Intent openAudio = new Intent(Intent.ACTION_VIEW);
                    openAudio.setDataAndType(FileUtils.getFileUri(mSelf, new File(audioFilePath)), "audio/*");
                    openAudio.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mSelf.startActivity(openAudio);
                }
            });

            mChronometer.stop();
            mSelf.stopService(recordingServiceIntent);
            mSelf.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
    }

    // 経過時間表示の一時停止・再開
    private void onPauseRecord(boolean pause) {
        // Only the on-screen timer pauses. Trace: base 1000 ms, now 6000 ms: timeWhenPaused is
        // -5000; resuming at 9000 sets base 4000, so the timer shows 5 seconds again.
        if (pause) {
            timeWhenPaused = (mChronometer.getBase() - SystemClock.elapsedRealtime());
            mChronometer.stop();
        } else {
            mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenPaused);
            mChronometer.start();
        }
    }

    // 録音の取り消し
    @OnClick(R.id.audio_recorder_cancel)
    public void cancelAudioRecorder() {
        // Returns to the comment input; stopService is called whenever a recording intent exists,
        // whether or not recording is still running.
        setMenuStatus(false);
        recorderLayout.setVisibility(View.GONE);
        //録音中の取り消し
        if (recordingServiceIntent != null) {
            mSelf.stopService(recordingServiceIntent);
        }
        // A recording cancelled while running: the timer and the screen-on flag stop, and the
        // next press of the record button starts a recording again.
        if (!mStartRecording) {
            mChronometer.stop();
            mSelf.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mStartRecording = true;
            mPauseRecording = true;
        }

    }
}
