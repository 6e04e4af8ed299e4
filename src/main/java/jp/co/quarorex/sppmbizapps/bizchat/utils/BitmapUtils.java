/*
 * Composes a group icon on a blank 100x100 ARGB canvas. Each source bitmap is center-cropped and
 * scaled by ThumbnailUtils to its bean's width and height, then drawn at the bean's x and y.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;

import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.model.BitmapBean;

/**
 * グループ画像の合成
 */
public class BitmapUtils {

    /**
     * 合成画像の一辺（ピクセル）
     */
    public static final int SIZE = 100;

    /**
     * 各画像を対応する位置に切り抜いて描き、一枚の正方形画像にする（最大 4 枚）
     */
    public static Bitmap getCombineBitmaps(List<BitmapBean> bitmapBeans, List<Bitmap> bitmaps) {
        Bitmap combineBitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combineBitmap);
        // Beans and bitmaps are paired by index, and the loop stops at the shorter list. Extra
        // entries in either list are ignored, and empty lists leave a fully transparent image.
        for (int i = 0; i < bitmapBeans.size() && i < bitmaps.size(); i++) {
            BitmapBean bean = bitmapBeans.get(i);
            // The casts truncate, so a bean width of 49.5 draws a tile 49 pixels wide.
            canvas.drawBitmap(ThumbnailUtils.extractThumbnail(bitmaps.get(i), (int) bean.getWidth(), (int) bean.getHeight()),
                    bean.getX(), bean.getY(), null);
        }
        return combineBitmap;
    }
}
