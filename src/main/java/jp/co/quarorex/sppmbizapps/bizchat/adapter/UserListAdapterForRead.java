/*
 * Lists members as user_list_item_for_read rows with a name and a rounded picture. Names whose
 * user id appears in the read-member id list are shown in black. The list reference is stored as
 * given, so later changes to it show on the next bind.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

/**
 * アカウント一覧リスト <br>
 */
public class UserListAdapterForRead extends ArrayAdapter<UserInfo> {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Ids compared in getView against each member's getId().
     */
    private List<String> mReadMemberList;

    public UserListAdapterForRead(Context context, List<UserInfo> memberList, List<String> readMemberList) {
        super(context, 0, memberList);
        this.mContext = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mReadMemberList = readMemberList;
    } 

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled view is reused only when its tag shows it last displayed this position;
        // otherwise a new row is inflated.
        if (convertView == null || (int) convertView.getTag() != position) {
            convertView = inflater.inflate(R.layout.user_list_item_for_read, parent, false);
        }
        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(position);

        UserInfo userInfo = getItem(position);
        if (userInfo != null) {
            holder.userName.setText(userInfo.getName() == null ? "" : userInfo.getName());
            RoundedBitmapDrawable rbd = Utils.readRoundedImage(mContext, userInfo.getId());
            if (rbd != null) {
                holder.userPic.setImageDrawable(rbd);
            } else {
                holder.userPic.setImageResource(R.drawable.defalut_one_image);
            }

            // Only listed ids get black text; other names keep the layout's colour. Example: with
            // the list ["u1"], member u1 turns black and member u2 is left unchanged.
            if (mReadMemberList.indexOf(userInfo.getId()) != -1) {
                holder.userName.setTextColor(ResourcesCompat.getColor(mContext.getResources(), android.R.color.black, null));
            }
        }
        return convertView;
    }

    class ViewHolder {
        @Bind(R.id.user_name)
        TextView userName;
        @Bind(R.id.user_pic)
        ImageView userPic;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
