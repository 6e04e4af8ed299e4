/*
 * A list of permissions to request that can flatten itself into the String array that permission
 * requests take.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.common;

import java.util.ArrayList;

/**
 * 許可を求める権限の一覧
 */
public class PermissionInfos extends ArrayList<PermissionInfo> {

    public String[] toStringArray() {
        // The array is as long as the list, with names in list order; for example, two entries
        // give a two-element array.
        String[] names = new String[size()];
        for (int i = 0; i < size(); i++) {
            names[i] = get(i).name;
        }
        return names;
    }
}
