/*
 * Shows PermissionInfo entries as a display-only list, each row a PermissionInfoView filled by
 * bindPermissionInfo.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PermissionInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PermissionInfos;
import jp.co.quarorex.sppmbizapps.bizchat.utils.PermissionInfoView;

public class PermissionInfoAdapter extends ArrayAdapter<PermissionInfo> {
    private final LayoutInflater mInflater;

    public PermissionInfoAdapter(Context context, PermissionInfos permissions) {
        // permissions is handed straight to ArrayAdapter as the backing items.
        super(context, R.layout.permission_info_view, permissions);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PermissionInfoView view;
        // A recycled row is reused when offered; both paths cast to PermissionInfoView, so the
        // root of permission_info_view must be that class.
        if (convertView == null) {
            view = (PermissionInfoView) mInflater
                    .inflate(R.layout.permission_info_view, parent, false);
        } else {
            view = (PermissionInfoView) convertView;
        }
        PermissionInfo item = getItem(position);
        view.bindPermissionInfo(item);
        return view;
    }

    /**
     * Returning false for every position makes each row unclickable, so the list only displays.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
