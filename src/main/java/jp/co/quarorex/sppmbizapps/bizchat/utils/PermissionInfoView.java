/*
 * A row view that shows one permission's icon, name and description. bindPermissionInfo fills the
 * three child views inflated inside this layout from the resource ids carried by a PermissionInfo.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PermissionInfo;

/**
 * 権限一覧の一行（アイコン・権限名・説明）
 */
public class PermissionInfoView extends LinearLayout {

    public PermissionInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the children by id on each call, so it must run after the row's children exist. If
     * an id is absent, findViewById returns null and the setter call throws NullPointerException.
     */
    public void bindPermissionInfo(PermissionInfo info) {
        ((ImageView) findViewById(R.id.permission_icon)).setImageResource(info.iconId);
        ((TextView) findViewById(R.id.permission_name)).setText(info.nameId);
        ((TextView) findViewById(R.id.permission_description)).setText(info.descriptionId);
    }
}
