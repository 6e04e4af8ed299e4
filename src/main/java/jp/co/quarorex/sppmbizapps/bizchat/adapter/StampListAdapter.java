/*
 * Shows rows of stamps, where each item maps a column index to an image file name and each row
 * layout holds ImageViews with ids stamp0, stamp1 and so on. Tapping a stamp opens a borderless
 * dialog near it with an enlarged copy loaded by Glide; tapping that copy closes the dialog and
 * reports row, column, the StampInfo held in the ListView's tag and the file name to the
 * StampSelectListener. clearImageView walks the items on a background thread and blanks the stamp
 * views' bitmaps and listeners. The context must be a CommentListActivity and the parent a
 * ListView for the dialog to open.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.io.File;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.StampInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

/**
 * スタンプリスト用アダプタ
 */
public class StampListAdapter extends ArrayAdapter<Map<Integer, String>> {
    private Context mContext;
    /**
     * Row layout; it must contain a stamp-numbered ImageView for every column any item uses.
     */
    private int mResource;
    /**
     * Receives the stamp confirmed in the enlarged dialog.
     */
    private StampSelectListener mListener;

    public StampListAdapter(Context context, int resourceId, StampSelectListener listener) {
        // The adapter starts empty; items must be added through ArrayAdapter's own methods.
        super(context, resourceId);
        this.mContext = context;
        this.mResource = resourceId;
        this.mListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Each row's position is kept in its tag, so a recycled view already showing this position
        // is returned as is without reloading bitmaps.
        if (convertView != null && position == (Integer) convertView.getTag()) {
            return convertView;
        }

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(mResource, parent, false);
        }

        // Tagging comes before binding because the early return above relies on the tag of every
        // row this method hands out.
        convertView.setTag(position);

        final Map<Integer, String> stamp = getItem(position);
        if (stamp != null) {
            int stampResID;
            // Keys are visited from 0 to size-1: a map {0:"a.png", 2:"c.png"} has size 2, so key 2
            // is never reached and stamp1 gets a null listener.
            for (int i = 0; i < stamp.size(); i++) {
                // Resolves the view id by name, e.g. column 1 looks up id "stamp1" in this
                // package.
                stampResID = getContext().getResources().getIdentifier("stamp" + i, "id", getContext().getPackageName());
                final ImageView stampImage = (ImageView) convertView.findViewById(stampResID);
                // A final copy of the loop index lets the click listener capture the column.
                final int finalI = i;
                if (stamp.get(i) != null) {
                    Bitmap temp = Utils.readImage(getContext(), stamp.get(i));
                    stampImage.setImageBitmap(temp);
                    stampImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickAction(position, finalI, stampImage, stamp.get(finalI), parent);
                        }
                    });
                }else{
                    // Clearing the listener keeps a recycled row from firing an earlier stamp's
                    // click; its bitmap is left unchanged.
                    stampImage.setOnClickListener(null);
                }
            }
        }

        return convertView;
    }

    /**
     * line and column are the row position and map key of the tapped stamp and are passed to the
     * listener unchanged.
     */
    private void clickAction(final int line, final int column, final ImageView stamp, final String fileName, ViewGroup parent) {
        final ListView listView = (ListView) parent;
        final Dialog dialog = new Dialog(getContext(), R.style.MyDialogTheme);
        final ImageView largeImage = new ImageView(getContext());
        largeImage.setBackground(ResourcesCompat.getDrawable(
                getContext().getResources(), R.drawable.stamp_select_frame, null));
        largeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The StampInfo is read from the ListView's tag when the enlarged image is tapped,
                // not when the dialog opens.
                StampInfo stampInfo = (StampInfo) listView.getTag();
                mListener.onSelectStamp(line, column, stampInfo, fileName);
            }
        });

        // Screen width from the activity's display sizes the enlarged stamp.
        Display display = ((CommentListActivity) mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float dpi = getContext().getResources().getDisplayMetrics().density;

        Bitmap temp = ((BitmapDrawable) stamp.getDrawable()).getBitmap();
        // Scales the shown bitmap to a square a third of the screen width, so a 1080-pixel-wide
        // screen gives 360 by 360; the stamp's drawable must be a BitmapDrawable for the cast
        // above.
        Bitmap stampBit = Bitmap.createScaledBitmap(temp, size.x / 3, size.x / 3, false);
        largeImage.setImageBitmap(stampBit);
        largeImage.setPadding(8, 8, 8, 8);
        // Measuring with unspecified specs gives the view's natural size with the scaled bitmap
        // and padding; min and max sizes are then pinned to it, max one pixel larger, so the image
        // Glide loads later does not resize the view.
        largeImage.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        largeImage.setMinimumWidth(largeImage.getMeasuredWidth());
        largeImage.setMinimumHeight(largeImage.getMeasuredHeight());
        largeImage.setMaxWidth(largeImage.getMinimumWidth() + 1);
        largeImage.setMaxHeight(largeImage.getMinimumHeight() + 1);

        final GlideDrawableImageViewTarget imageViewTarget =
                new GlideDrawableImageViewTarget(largeImage);
        // Glide then loads the full file from app-private storage into the same view, replacing
        // the scaled bitmap once ready.
        File file = getContext().getFileStreamPath(fileName);
        if (file != null) {
            Glide.with(getContext())
                    .load(file.getPath())
                    .into(imageViewTarget);
        }

        int[] stampGlobal = new int[2];
        // Window position of the tapped stamp, used to anchor the dialog.
        stamp.getLocationInWindow(stampGlobal);

        // requestFeature must run before setContentView or the window rejects it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(largeImage);

        stamp.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.START;
        // Converts dp to pixels with rounding: at density 2.0, 36dp gives 72 pixels and 60dp gives
        // 120.
        int px36 = (int)(36 * dpi + 0.5f);
        int px60 = (int)(60 * dpi + 0.5f);
        // With TOP|START gravity these are offsets from the top-left, placing the dialog 36dp left
        // of and 60dp above the stamp.
        wmlp.x = stampGlobal[0] - px36;
        wmlp.y = stampGlobal[1] - px60;
        dialog.getWindow().setAttributes(wmlp);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface _dialog) {
                // Clearing the Glide target on dismiss cancels any pending load and frees the
                // enlarged image.
                Glide.clear(imageViewTarget);
            }
        });
        dialog.show();
    }

    /**
     * Starts a new thread and returns at once.
     */
    public void clearImageView(){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop stops at the first null item.
                for (int position = 0; position < getCount(); position++) {
                    Map<Integer, String> stamp = getItem(position);
                    // リストの最後に来たらbreak
                    if (stamp == null) break;
                    View convertView = getView(position, null, null);
                    int stampResID;
                    // Uses the same key range and stamp-id lookup as getView, so each column
                    // getView would bind is reset.
                    for (int i = 0; i < stamp.size(); i++) {
                        stampResID = getContext().getResources().getIdentifier("stamp" + i, "id", getContext().getPackageName());
                        ImageView stampImage = (ImageView) convertView.findViewById(stampResID);
                        stampImage.setImageBitmap(null);
                        stampImage.setOnClickListener(null);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * スタンプの選択を通知するリスナです。
     */
    public interface StampSelectListener {
        /**
         * line is the row position and column the map key of the chosen stamp; stampImageName is
         * the file name stored in the item.
         */
        void onSelectStamp(int line, int column, StampInfo stampInfo, String stampImageName);
    }
}
