/*
 * Pages through the user's talks on the watch, one page per talk. onCreate parses the talk list
 * JSON from the intent into TalkInfo objects. It hands them, together with the still unparsed
 * message list JSON, to a pager adapter that builds a TalkInfoFragment for each page.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.fragment.TalkInfoFragment;
import jp.co.quarorex.sppmbizapps.bizchat.model.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

public class TalkListActivity extends FragmentActivity {
    @Bind(R.id.talk_list)
    ViewPager mViewPager;

    private TalkListActivity mSelf;

    private GoogleApiClient client;

    public TalkListActivity() {
        mSelf = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_list);

        //ButterKnife init
        ButterKnife.bind(this);

        List<TalkInfo> talkList = JSON.parseObject(getIntent().getStringExtra(Constant.EXTRA_KEY.TALK_LIST),
                new TypeReference<List<TalkInfo>>(){});
        // Kept as raw JSON, because each page only forwards it to the message list screen.
        String messageList = getIntent().getStringExtra(Constant.EXTRA_KEY.MESSAGE_LIST);


        mViewPager.setAdapter(new TalkListStatePagerAdapter(getSupportFragmentManager(), talkList, messageList));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen finishes whenever it is paused, so each time it is opened it is built again
        // from its intent.
        mSelf.finish();
    }

    /**
     * Each page's fragment is set up through init before the pager attaches it, because
     * TalkInfoFragment reads its data only from that call.
     */
    public class TalkListStatePagerAdapter extends FragmentStatePagerAdapter {
        List<TalkInfo> talkList;
        String messageList;

        private TalkListStatePagerAdapter(final FragmentManager fm, List<TalkInfo> talkList, String messageList) {
            super(fm);
            this.talkList = talkList;
            this.messageList = messageList;
        }

        @Override
        public Fragment getItem(final int position) {
            TalkInfoFragment talkInfoFragment = new TalkInfoFragment();
            // The pager asks only for positions below getCount(), so get(position) stays within
            // the talk list.
            talkInfoFragment.init(talkList.get(position), messageList);

            return talkInfoFragment;
        }

        @Override
        public int getCount() {
            return talkList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return talkList.indexOf(object);
        }
    }

}
