/*
 * Renders one talk as a pager page showing its name and avatar, and turns vertical swipes into
 * navigation. The owner calls init first to supply the TalkInfo and the message list JSON.
 * onCreateView then picks the avatar by talk type, loading Base64 images from app-private files
 * through getRoundedBitmapDrawable. For group talks it composes member thumbnails laid out by
 * positions from getBitmapEntitys. An upward swipe opens MessageListActivity for the talk, and a
 * downward swipe closes the host activity.
 */
package jp.co.quarorex.sppmbizapps.bizchat.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.activity.MessageListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.BitmapBean;
import jp.co.quarorex.sppmbizapps.bizchat.model.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BitmapUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;
import jp.co.quarorex.sppmbizapps.bizchat.utils.PropertiesUtil;

public class TalkInfoFragment extends Fragment {
    @Bind(R.id.talk_name)
    TextView talkName;

    @Bind(R.id.talk_pic)
    ImageView talkPic;

    private TalkInfo talkInfo;

    /**
     * Raw JSON passed on unchanged to MessageListActivity.
     */
    private String messageList;
    /**
     * Y coordinate of the last ACTION_DOWN, compared against ACTION_UP to detect a swipe.
     */
    private float actionDownY;

    private Activity mActivity;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        mActivity = this.getActivity();

        View view = inflater.inflate(R.layout.talk_info_item, container, false);
        //ButterKnife init
        ButterKnife.bind(this, view);

        //custom data
        talkName.setText(talkInfo.getTalkName());
        //一对一：以成员列表为文件名
        if ("one_to_one".equals(talkInfo.getTalkType())) {
            final RoundedBitmapDrawable roundedBitmapDrawable = this.getRoundedBitmapDrawable(talkInfo.getMemberList());
            // A missing or unreadable file gives null, and the page falls back to the bundled
            // default image.
            if (roundedBitmapDrawable == null) {
                talkPic.setImageResource(R.drawable.defalut_one_image);
            }else {
                talkPic.setImageDrawable(roundedBitmapDrawable);
            }

        //官方：会以TalkId为名
        }else if ("talk_official".equals(talkInfo.getTalkType())) {
            final RoundedBitmapDrawable roundedBitmapDrawable = this.getRoundedBitmapDrawable(talkInfo.getTalkId());
            if (roundedBitmapDrawable == null) {
                talkPic.setImageResource(R.drawable.defalut_official_image);
            } else {
                talkPic.setImageDrawable(roundedBitmapDrawable);
            }

        //其他
        }else {
            // Other talk types treat memberList as comma-separated names, each naming an avatar
            // file; "a,b,c" gives three thumbnails.
            final String[] memberList = talkInfo.getMemberList().split(",");
            List<Bitmap> thumbnailList = new ArrayList<Bitmap>();
            final List<BitmapBean> bitmapBeans = this.getBitmapEntitys(memberList.length);

            //遍历生成缩略图
            for (int i = 0; i < memberList.length; i++) {
                RoundedBitmapDrawable roundedBitmapDrawable = this.getRoundedBitmapDrawable(memberList[i]);

                Bitmap bitmap = null;
                if(roundedBitmapDrawable == null) {
                    bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.defalut_group_image);
                }else {
                    //获取内部bitmap
                    bitmap = roundedBitmapDrawable.getBitmap();
                }
                // Every thumbnail is a square cropped to the width of the first layout slot, so
                // the layout data for this count must hold at least one entry.
                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap,
                        (int)bitmapBeans.get(0).getWidth(), (int)bitmapBeans.get(0).getWidth());
                thumbnailList.add(thumbnail);
            }

            //合成bitmap
            Bitmap combineBitmap = BitmapUtils.getCombineBitmaps(bitmapBeans, thumbnailList);
            talkPic.setImageBitmap(combineBitmap);
        }

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        actionDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        //向上滑钮
                        if (actionDownY - event.getY() > 110) {
                            Intent intent = new Intent(mActivity, MessageListActivity.class);
                            intent.putExtra(Constant.EXTRA_KEY.TALK_ID, talkInfo.getTalkId());
                            intent.putExtra(Constant.EXTRA_KEY.MESSAGE_LIST, messageList);
                            startActivity(intent);
                            // Finishing the host removes the talk pager, leaving only the message
                            // list screen.
                            mActivity.finish();

                        //向下滑钮
                        }else if (actionDownY - event.getY() < -110) {
                            mActivity.finish();
                        }
                        break;
                    default:
                        handled = false;
                        break;
                }
                // Down and up are reported as consumed; returning true for ACTION_DOWN is what
                // lets the matching ACTION_UP reach this listener.
                return handled;
            }
        });


        return view;
    }


    /**
     * Must be called before the fragment's view is created; both values are read only in
     * onCreateView and in the touch listener.
     */
    public void init(final TalkInfo talkInfo, String messageList) {
        this.talkInfo = talkInfo;
        this.messageList = messageList;
    }

    //获取圆角标头bitmap
    private RoundedBitmapDrawable getRoundedBitmapDrawable(String fileName) {
        // Reads the app-private file named fileName line by line and joins the lines without
        // separators. It Base64-decodes that text and decodes the bytes into a bitmap wrapped with
        // a 50-pixel corner radius. A missing file returns null. Other IO errors are printed and
        // also return null, unless the drawable was already made before the error.
        RoundedBitmapDrawable roundedBitmapDrawable = null;
        try
        {
            StringBuffer fileContent = new StringBuffer("");
            FileInputStream fin = mActivity.openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fin);
            BufferedReader buffreader = new BufferedReader(isr);
            String readString = buffreader.readLine();
            while (readString != null)
            {
                fileContent.append(readString);
                readString = buffreader.readLine();
            }
            byte[] image = Base64.decode(String.valueOf(fileContent), Base64.DEFAULT);
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

            roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(mActivity.getResources(), imageBitmap);
            roundedBitmapDrawable.setCornerRadius(50);
            roundedBitmapDrawable.setAntiAlias(true);
            fin.close();
            isr.close();
            buffreader.close();
        }catch(FileNotFoundException e) {
            roundedBitmapDrawable = null;
        }catch(IOException e)
        {
            e.printStackTrace();
        }

        return roundedBitmapDrawable;
    }

    //获取位置信息
    private List<BitmapBean> getBitmapEntitys(int count) {
        // Builds the slot layout for a group avatar. count is capped at 4 and passed as a string,
        // with the raw data resource, to PropertiesUtil.readData. The result is split on ';' into
        // entries of x,y,width,height. For example, 6 members pass "4", and "0,0,50,50;50,0,50,50"
        // yields two slots.
        List<BitmapBean> mList = new ArrayList<>();
        if (count > 4) {
            count = 4;
        }

        //get data
        String[] data = PropertiesUtil.readData(mActivity, String.valueOf(count), R.raw.data).split(";");
        for (String lineString : data) {
            String[] array = lineString.split(",");
            BitmapBean entity = null;
            for (int i = 0; i < array.length; i++) {
                entity = new BitmapBean();
                entity.setX(Float.valueOf(array[0]));
                entity.setY(Float.valueOf(array[1]));
                entity.setWidth(Float.valueOf(array[2]));
                entity.setHeight(Float.valueOf(array[3]));
            }
            mList.add(entity);
        }

        return mList;
    }
}
