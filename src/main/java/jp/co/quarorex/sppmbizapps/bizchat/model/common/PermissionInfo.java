/*
 * Maps a permission name to a shared descriptor that carries string and drawable resource ids for
 * showing that permission to the user.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

import android.Manifest;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class PermissionInfo {

    /**
     * An app-defined key, not an Android permission, which from accepts alongside
     * READ_PHONE_STATE.
     */
    public static final String RESTRICT_BACKGROUND = "jp.co.quarorex.sppmbizapps.bizchat.restrict_background";

    private static final PermissionInfo READ_PHONE_STATE_INFO = new PermissionInfo(Manifest.permission.READ_PHONE_STATE,
            R.string.permission_name_read_phone_state, R.string.permission_description_read_phone_state,
            R.drawable.perm_group_phone_calls);

    private static final PermissionInfo RESTRICT_BACKGROUND_INFO = new PermissionInfo(RESTRICT_BACKGROUND,
            R.string.permission_restrict_background, R.string.permission_description_restrict_background,
            R.drawable.perm_group_system_tools);

    /**
     * Package-private with no getter, so only code in this package can read it.
     */
    final String name;

    @StringRes
    public final int nameId;

    @StringRes
    public final int descriptionId;

    @DrawableRes
    public final int iconId;

    public PermissionInfo(String name, int nameId, int descriptionId, int iconId) {
        this.name = name;
        this.nameId = nameId;
        this.descriptionId = descriptionId;
        this.iconId = iconId;
    }

    /**
     * Returns one of the two static instances, the same object on every call, or null for a null
     * argument or any other permission, so callers must handle null.
     */
    public static PermissionInfo from(String permission) {
        PermissionInfo info = null;

        if (permission == null) {
            return null;
        }

        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                info = READ_PHONE_STATE_INFO;
                break;

            case RESTRICT_BACKGROUND:
                info = RESTRICT_BACKGROUND_INFO;
                break;
        }

        return info;
    }
}
