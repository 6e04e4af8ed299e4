/*
 * Adapts a list of UserInfo to user_list_item rows, each with a name, a rounded picture, a check
 * box and a swipe layout holding delete and add controls. getView chooses the row's behaviour from
 * the exact class of the context. CreateTalkActivity and CommentListActivity get checkable rows,
 * AddMemberActivity gets checkable rows that also report each change, and EditTalkActivity gets
 * rows with a delete action. One position-keyed array holds the check states, and the row click,
 * the check box listener and isChecked, setChecked and toggle all read and write it. An item whose
 * id is "addBtn" is drawn as the add-member row.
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
import jp.co.quarorex.sppmbizapps.bizchat.activity.AddMemberActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.CreateTalkActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.EditTalkActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

/**
 * アカウント一覧リスト <br>
 */
public class UserListAdapter extends ArrayAdapter<UserInfo> {
    private Integer selectedPosition = -1;
    private Context mContext;
    /**
     * Check state per adapter position, not per user, so a stored state stays at its index when
     * items are inserted or removed. The constructor's size is only an initial capacity, and unset
     * positions read as false.
     */
    private SparseBooleanArray mCheckStates;
    private LayoutInflater inflater;
    /**
     * Set only by the three-argument constructor, and read by the EditTalkActivity branch of
     * getView.
     */
    private TalkInfo talkInfo;

    /**
     * Leaves talkInfo null, so EditTalkActivity member rows need the other constructor.
     */
    public UserListAdapter(Context context, List<UserInfo> userInfoList) {
        super(context, 0, userInfoList);
        this.mContext = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCheckStates = new SparseBooleanArray(userInfoList.size());
    }

    public UserListAdapter(Context context, List<UserInfo> userInfoList, TalkInfo talkInfo) {
        super(context, 0, userInfoList);
        this.mContext = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCheckStates = new SparseBooleanArray(userInfoList.size());
        this.talkInfo = talkInfo;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when its tag shows it last displayed this same position;
        // any other view is dropped and a new row is inflated. The tag is set just below, so every
        // view returned here carries its position as an Integer.
        if (convertView == null || (int) convertView.getTag() != position) {
            convertView = inflater.inflate(R.layout.user_list_item, parent, false);
        }
        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(position);

        final UserInfo userInfo = getItem(position);
        // An item whose id is the literal "addBtn" is a marker for the add row, not a member. Its
        // click casts the context to EditTalkActivity, so this row only works in that activity.
        if (userInfo != null && "addBtn".equals(userInfo.getId())) {
            holder.checkBox.setVisibility(View.GONE);
            holder.userPic.setVisibility(View.GONE);
            holder.addBtn.setVisibility(View.VISIBLE);
            // A reused member row keeps its name and swipe state: both are reset.
            holder.userName.setText("");
            holder.swipeLayout.close();
            holder.addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditTalkActivity) mContext).gotoAddMemberView();
                }
            });

        } else {
            if (userInfo != null) {
                holder.userName.setText(userInfo.getName() == null ? "" : userInfo.getName());
                RoundedBitmapDrawable rbd = Utils.readRoundedImage(mContext, userInfo.getId());
                if (rbd != null) {
                    holder.userPic.setImageDrawable(rbd);
                } else {
                    holder.userPic.setImageResource(R.drawable.defalut_one_image);
                }
            }

            // Compares exact classes, so a subclass of these activities matches no branch and gets
            // no listeners.
            if (mContext.getClass() == CreateTalkActivity.class || mContext.getClass() == CommentListActivity.class) {

                // The tag lets the check box listener read its position back from the view.
                holder.checkBox.setTag(position);
                final boolean checkState = mCheckStates.get(position, false);
                holder.checkBox.setChecked(checkState);
                if (checkState) {
                    holder.userName.setTextColor(Color.parseColor("#C1381F"));
                }

                // Fires both for a tap on the box and for the setChecked call made by the row
                // click below. In the second case the state is already stored, so only the colour
                // changes.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Compared with the stored state, which a later tap may have changed
                        // since the bind.
                        if (mCheckStates.get(position, false) != isChecked) {
                            mCheckStates.put((Integer) buttonView.getTag(), isChecked);
                        }
                        if (isChecked) {
                            holder.userName.setTextColor(Color.parseColor("#C1381F"));
                        } else {
                            holder.userName.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                });

                // Flips the stored state before the box, so the box listener then finds no
                // difference and stores nothing again. Example: position 2 is unchecked; a tap
                // stores true, checks the box and colours the name #C1381F.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = isChecked(position);
                        mCheckStates.put(position, !isChecked);

                        // 行内のチェックボックスの状態を更新
                        SwipeLayout swipeLayout = (SwipeLayout) v;
                        // Assumes the row root is a SwipeLayout whose second child is a
                        // LinearLayout with the check box first. A change to that structure in
                        // user_list_item breaks these casts.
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
                holder.swipeLayout.setSwipeEnabled(false);

            } else if (mContext.getClass() == AddMemberActivity.class) {
                holder.checkBox.setTag(position);   //Tagとしてpositionを保存

                boolean checkState = mCheckStates.get(position, false);
                holder.checkBox.setChecked(checkState);

                if (checkState) {
                    holder.userName.setTextColor(Color.parseColor("#C1381F"));
                }

                // Same as the branch above, but each stored change is also reported to
                // AddMemberActivity with the user and the new state.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (mCheckStates.get(position, false) != isChecked) {
                            mCheckStates.put((Integer) buttonView.getTag(), isChecked);
                            ((AddMemberActivity) mContext).checkboxOnClick(userInfo, isChecked);
                        }
                        if (isChecked) {
                            holder.userName.setTextColor(Color.parseColor("#C1381F"));
                        } else {
                            holder.userName.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                });

                // Reports the flipped state before it updates the box. The box listener then sees
                // the state already stored and stays silent, so each tap gives exactly one
                // callback.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = isChecked(position);
                        mCheckStates.put(position, !isChecked);

                        ((AddMemberActivity) mContext).checkboxOnClick(userInfo, !isChecked);

                        // 行内のチェックボックスの状態を更新
                        SwipeLayout swipeLayout = (SwipeLayout) v;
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
                holder.swipeLayout.setSwipeEnabled(false);

            } else if (mContext.getClass() == EditTalkActivity.class) {
                holder.checkBox.setVisibility(View.GONE);

                // Member rows here have no check box; deleteBtn passes the row's user to
                // EditTalkActivity.delUser.
                holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EditTalkActivity) mContext).delUser(userInfo);
                    }
                });

                // For talks of type talk_official, group or project, swiping is turned off; any
                // other type leaves the swipe setting untouched. A null talkInfo would fail here.
                if ("talk_official".equals(talkInfo.getType())
                        || "group".equals(talkInfo.getType())
                        || "project".equals(talkInfo.getType())) {
                    holder.swipeLayout.setSwipeEnabled(false);
                }
            }
        }
        return convertView;
    }

    /**
     * Unset positions read as unchecked.
     */
    public boolean isChecked(int position) {
        return mCheckStates.get(position, false);
    }

    public void setChecked(int position, boolean isChecked) {
        mCheckStates.put(position, isChecked);
    }

    /**
     * Flips only the stored state; a visible row shows the change when getView next binds it.
     */
    public void toggle(int position) {
        setChecked(position, !isChecked(position));
    }

    class ViewHolder {
        @Bind(R.id.user_name)
        TextView userName;
        @Bind(R.id.user_pic)
        ImageView userPic;
        @Bind(R.id.menu_wrapper)
        LinearLayout menu;
        @Bind(R.id.delete)
        TextView deleteBtn;
        @Bind(R.id.add)
        TextView addBtn;
        @Bind(R.id.check)
        CheckBox checkBox;
        @Bind(R.id.swipe_layout)
        SwipeLayout swipeLayout;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Matches the checkboxOnClick(UserInfo, boolean) call that getView makes on AddMemberActivity.
     */
    public interface CheckBoxEventCallback {
        void checkboxOnClick(UserInfo userInfo, boolean isChecked);
    }

    /**
     * Matches the gotoAddMemberView and delUser calls that getView makes on EditTalkActivity.
     */
    public interface EditTalkCallback {
        void gotoAddMemberView();

        void delUser(UserInfo userInfo);
    }
}
