/*
 * Fetches the member list of every talk stored in the DB and keeps member user records and profile
 * images current, working on a background thread started from onStartCommand. For each talk the
 * server list is parsed, the current user is skipped, and each other member is checked once per
 * service instance through forcedMemberList. A member missing from the DB gets its image saved and
 * a queued insert; a known member gets a new image and a DB update only when the server's file
 * time differs. The talk's member list string is rewritten when its stored count differs, and the
 * service stops itself after the loop.
 */
package jp.co.quarorex.sppmbizapps.bizchat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetMemberListLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetUserImgLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetMemberListResponse;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.FileUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.LogUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.ResultUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

/**
 * Downloads the images of the members of all talks
 * that are not yet stored locally.
 */
public class ForceMemberImgService extends Service {

	/**
	 * Kept so the anonymous Runnable below can pass the service as a Context, since "this" inside
	 * it is the Runnable.
	 */
	private ForceMemberImgService mSelf = this;

	// DB processing
    private DateBaseHelper dataBaseHelper;
	// Management of forced acquisition
    private List<String> forcedMemberList = new ArrayList<>();

	/*************************************************************************************************************
	 * General(Service)
	 ************************************************************************************************************/
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Started only; no binding is offered.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.i("ForceMemberImgService", "onStartCommand");

		// DB processing
		dataBaseHelper = Utils.openDataBaseHelper(this, "on".equals(BizchatApplication.getBaseInfo(this).getFlgEncryption()));

		// Must follow the DB open above, because the worker thread reads dataBaseHelper
		// immediately.
		forceMemberImg();

		// Sticky, so the system may restart the service; the intent is not read here, so a null
		// intent on restart is harmless.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.i("ForceMemberImgService", "onDestroy");
	}

	/*************************************************************************************************************
	 * Other processings
	 ************************************************************************************************************/

	/**
	 * Forcibly download member images
	 */
	private void forceMemberImg() {
		// Network loaders and DB work run off the main thread; loadInBackground is called
		// synchronously on this thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtils.i("ForceMemberImgService", "forceMemberImg");
				// Get all talks from DB
				List<TalkInfo> talkInfoList = dataBaseHelper.selectAll(TalkInfo.class);

				if (talkInfoList == null || talkInfoList.size() <= 0) {
					// If talks do not exist, the following processing will not work
					return;
				}
				for (int i = 0 ; i < talkInfoList.size() ; i++) {
					TalkInfo talkInfo = talkInfoList.get(i);
					// Get a member list from the server
					PostGetMemberListLoader loader = new PostGetMemberListLoader(mSelf, talkInfo.getId());
					// Blocks until the server answers for this one talk.
					PostResult result = loader.loadInBackground();

					if(!result.isResultOK(mSelf)){
						// If the results of the service could not be retrieved.
						// Stop the member acquisition
						ResultUtils.resultInvalidErrorProcess(mSelf, result);
						// break, not continue: one failed call skips all remaining talks, but
						// stopSelf after the loop still runs.
						break;
					}
					// The server returns the literal text "false" when the talk has no member
					// list.
					if("false".equals(result.getResult())){
						// No member list for this talk
						continue;
					}

					Type type = new TypeToken<List<GetMemberListResponse>>(){}.getType();
					Gson gson = new Gson();
					List<GetMemberListResponse> memberInfoList = gson.fromJson(result.getResult(), type);
					LogUtils.i("ForceMemberImgService", "talk:"+talkInfo.getName()+"("+memberInfoList.size()+")");

					// member list
					List<String> memberList = new ArrayList<>();
					// List of members not in DB
					List<UserInfo> insertUserList = new ArrayList<>();
					for (GetMemberListResponse memberInfo : memberInfoList) {
						UserInfo userInfo = memberInfo.getUser();
						LogUtils.i("ForceMemberImgService", "talk:"+talkInfo.getName()+":user:" + userInfo.getDisp());
						// The logged-in user is excluded from both image handling and memberList.
						if(!BizchatApplication.getBaseInfo(mSelf).getUserId().equals(userInfo.getId())){
							memberList.add(userInfo.getId());
							// Member images haven't been downloaded yet.
							if(forcedMemberList.indexOf(userInfo.getId()) < 0) {
								forcedMemberList.add(userInfo.getId());
								// Compare with DB userInfo
								UserInfo existUserInfo = dataBaseHelper.selectById(UserInfo.class, userInfo.getId());
								// New member: the image is saved now, while the user row is queued
								// and inserted in one batch after this talk's loop.
								if (existUserInfo == null) {
									// There is no DB. Create.
									insertUserList.add(userInfo);
									// Download user images
									PostGetUserImgLoader loaderImg = new PostGetUserImgLoader(mSelf, userInfo.getId());
									FileUtils.fileSavePrivate(mSelf, userInfo.getId(), loaderImg.loadInBackground());
								} else {
									// Re-download only when the server reports file info and
									// either the DB has none or the two file times differ; equal
									// times mean the local image is current.
									if (userInfo.getFile_info() != null
											&& (existUserInfo.getFile_info() == null
												|| !userInfo.getFile_info().getTime().equals(existUserInfo.getFile_info().getTime()))
											) {
										// Download user images
										PostGetUserImgLoader loaderImg = new PostGetUserImgLoader(mSelf, userInfo.getId());
										// Overwrite variant, because an image file for this user
										// already exists.
										FileUtils.fileOverWritePrivate(mSelf, userInfo.getId(), loaderImg.loadInBackground());
										// Update DB
										dataBaseHelper.updateById(UserInfo.class, userInfo, existUserInfo.getId());
									}
								}
							}
						}
					}
					if(insertUserList.size() > 0){
						dataBaseHelper.insert(UserInfo.class, insertUserList);
					}

					// memberList holds every non-self member, including ones skipped by
					// forcedMemberList; for example a stored count of 3 against 4 returned members
					// rewrites the talk's list.
					if(talkInfo.getMember_cnt() != memberList.size()){
						talkInfo.setMemberList(Utils.listToString(memberList));
						dataBaseHelper.updateById(TalkInfo.class, talkInfo, talkInfo.getId());
					}

				}
				// Stop oneself
				stopSelf();

			}
		}).start();
	}
}
