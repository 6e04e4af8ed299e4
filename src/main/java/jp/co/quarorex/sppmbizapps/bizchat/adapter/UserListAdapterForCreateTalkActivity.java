/*
 * Adapts a list of UserInfo to checkable, non-swipeable rows for CreateTalkActivity, keeping check
 * states per position in one array. getView binds the name, picture and stored state. It then
 * wires a row click and a check box listener, and both update the array and report the new state
 * with its position through checkboxOnClick.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.daimajia.swipe.SwipeLayout;

import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.activity.CreateTalkActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

/**
 * アカウント一覧リスト <br>
 */
public class UserListAdapterForCreateTalkActivity extends ArrayAdapter<UserInfo> {
    private Integer selectedPosition = -1;
    /**
     * Held as the concrete activity so that getView can call its checkboxOnClick directly.
     */
    private CreateTalkActivity mActivity;
    private SparseBooleanArray mCheckStates;
    private LayoutInflater inflater;

    public UserListAdapterForCreateTalkActivity(CreateTalkActivity activity, List<UserInfo> userInfoList) {
        super(activity, 0, userInfoList);
        this.mActivity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCheckStates = new SparseBooleanArray(userInfoList.size());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is kept only if its Integer tag equals this position; otherwise a new
        // row is inflated.
        if (convertView == null || (int) convertView.getTag() != position) {
            convertView = inflater.inflate(R.layout.user_list_item, parent, false);
        }
        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(position);

        UserInfo userInfo = getItem(position);

        holder.swipeLayout.setSwipeEnabled(false);
        // A null item is not handled here: getName and getId are called on it directly.
        holder.userName.setText(userInfo.getName() == null ? "" : userInfo.getName());
        RoundedBitmapDrawable rbd = Utils.readRoundedImage(mActivity, userInfo.getId());
        if (rbd != null) {
            holder.userPic.setImageDrawable(rbd);
        } else {
            holder.userPic.setImageResource(R.drawable.defalut_one_image);
        }
        holder.checkBox.setTag(position);
        // Clears any click listener on the box; changes to its checked state still reach the
        // listener set below.
        holder.checkBox.setOnClickListener(null);
        holder.checkBox.setChecked(mCheckStates.get(position, false));

        if (mCheckStates.get(position, false)) {
            holder.userName.setTextColor(Color.parseColor("#C1381F"));
        }

        // Stores and reports the flipped state before setting the box, so the box listener finds
        // no difference and each tap reports once. Example: position 0 is checked; a tap stores
        // false, reports (false, 0), unchecks the box and sets the name to #000000.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = isChecked(position);
                mCheckStates.put(position, !isChecked);

                mActivity.checkboxOnClick(!isChecked, position);

                // 行内のチェックボックスの状態を更新
                SwipeLayout swipeLayout = (SwipeLayout) v;
                // Relies on the row root being a SwipeLayout whose second child is a LinearLayout
                // with the check box first.
                View rowView = swipeLayout.getChildAt(1);
                LinearLayout linearLayout = (LinearLayout) rowView;
                View checkBoxView = linearLayout.getChildAt(0);
                CheckBox checkBox = (CheckBox) checkBoxView;
                checkBox.setChecked(!isChecked);

                if (!isChecked) {
                    holder.userName.setTextColor(Color.parseColor("#C1381F"));
                } else {
                    holder.userName.setTextColor(Color.parseColor("#000000"));
                }
            }
        });

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A direct tap on the box reports here. A change made by the row click arrives
                // with the state already stored, so it only recolours the name.
                if (mCheckStates.get(position, false) != isChecked) {
                    mCheckStates.put(position, isChecked);

                    mActivity.checkboxOnClick(isChecked, position);
                }
                if (isChecked) {
                    holder.userName.setTextColor(Color.parseColor("#C1381F"));
                } else {
                    holder.userName.setTextColor(Color.parseColor("#000000"));
                }
            }
        });

        return convertView;
    }

    public boolean isChecked(int position) {
        return mCheckStates.get(position, false);
    }

    public void setChecked(int position, boolean isChecked) {
        mCheckStates.put(position, isChecked);
    }

    /**
     * Clears the position's state rather than flipping it, the same as setChecked(position,
     * false).
     */
    public void toggle(int position) {
        setChecked(position, false);
    }

    class ViewHolder {
        @Bind(R.id.user_name)
        TextView userName;
        @Bind(R.id.user_pic)
        ImageView userPic;
        @Bind(R.id.check)
        CheckBox checkBox;
        @Bind(R.id.swipe_layout)
        SwipeLayout swipeLayout;
        @Bind(R.id.row)
        LinearLayout row;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Same signature as the checkboxOnClick(boolean, int) call that getView makes on
     * CreateTalkActivity.
     */
    public interface Callback {
        void checkboxOnClick(boolean isChecked, int position);
    }
}
