/*
 * One drawer menu entry made of an icon, a title and a text color. The color is black unless the
 * three-argument constructor parses a color string.
 */
package jp.co.quarorex.navigationdrawerlibrary;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

/*******************************************************
 *  ドロワーメニューの1項目(アイコン・タイトル・文字色)
 *******************************************************/
public class DrawerMenuItem {

    private Drawable mIcon;
    private String mTitle;
    /**
     * Stays black when the two-argument constructor is used.
     */
    private int mTextColor = Color.BLACK;

    public DrawerMenuItem(Drawable icon, String title) {
        mIcon = icon;
        mTitle = title;
    }

    // 文字色は色名("gray"など)又は"#RRGGBB"で指定する
    public DrawerMenuItem(Drawable icon, String title, String color) {
        this(icon, title);
        // Color.parseColor throws IllegalArgumentException for an unknown name or bad hex, so
        // construction fails. For example, "#FF0000" yields opaque red.
        mTextColor = Color.parseColor(color);
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
