/*
 * Shows two sections read from the local database: group-type talks first, then one-to-one talks.
 * Each section starts with a header row whose title includes its count. onCreateView sets up the
 * helper, the list and the adapter; refresh must be called only after that. refresh runs its
 * queries on the calling thread.
 */
package jp.co.quarorex.sppmbizapps.bizchat.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.adapter.TalkListAdapterForMemberListFragment;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

public class MemberListFragment extends Fragment {

    @Bind(R.id.member_list)
    ListView memberListView;

    private TalkListAdapterForMemberListFragment talkListAdapter;
    private List<TalkInfo> talkInfoList;
    private List<TalkInfo> groupList;
    private List<TalkInfo> userList;
    /**
     * Opened with encryption only when the stored base info flag equals "on".
     */
    private DateBaseHelper dataBaseHelper;

    private Context mSelf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSelf = getContext();

        View root = inflater.inflate(R.layout.fragment_member_list, container, false);

        // get controls
        ButterKnife.bind(this, root);

        //init database
        dataBaseHelper = Utils.openDataBaseHelper(mSelf, "on".equals(BizchatApplication.getBaseInfo(mSelf).getFlgEncryption()));

        // Starts empty; the list stays blank until refresh fills it.
        talkInfoList = new ArrayList<TalkInfo>();
        // refresh clears and refills this same list object rather than reassigning it, then
        // notifies the adapter.
        talkListAdapter = new TalkListAdapterForMemberListFragment(mSelf, talkInfoList);

        memberListView.setAdapter(talkListAdapter);

        return root;
    }

    public void refresh() {
        // Five talk types count as groups; any other type, apart from one_to_one, appears in
        // neither section.
        groupList = dataBaseHelper.select(TalkInfo.class, null, "type = ? OR type = ? OR type = ? OR type = ? OR type = ?", new String[]{"talk_informal", "talk_official", "service", "group", "project"}, "id", null, null);
        userList = dataBaseHelper.select(TalkInfo.class, null, "type = ?", new String[]{"one_to_one"}, null, null, null);
        talkInfoList.clear();
        // Header rows are TalkInfo objects of kind "tag" carrying a formatted title. Example: 3
        // groups and 2 users give 7 rows: header, 3 groups, header, 2 users.
        talkInfoList.add(new TalkInfo("tag", String.format(mSelf.getResources().getString(R.string.group_list_title), groupList.size())));
        talkInfoList.addAll(groupList);

        talkInfoList.add(new TalkInfo("tag", String.format(mSelf.getResources().getString(R.string.user_list_title), userList.size())));
        talkInfoList.addAll(userList);
        // Runs on the caller's thread, so refresh should be called from the UI thread.
        talkListAdapter.notifyDataSetChanged();
    }

    /**
     * Delegates to the adapter, which records the tapped row.
     */
    public TalkInfo getClickedTalkInfo(){
        return talkListAdapter.getClickedTalkInfo();
    }
}
