/*
 * Full-screen image preview for the file path passed in the intent, with a bar of download and
 * share buttons. onCreate binds the views, sets a bitmap from Utils.readImage at once, then lets
 * Glide load the same path into the PhotoView through a target that onDestroy clears. Download
 * fetches the comment's file on a worker thread and stores it with FileUtils.fileSaveStorage,
 * reporting progress with toasts. Share sends a content URI from FileUtils.getFileUri through an
 * app chooser.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.io.File;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostGetCmtFileLoader;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;
import jp.co.quarorex.sppmbizapps.bizchat.utils.FileUtils;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import uk.co.senab.photoview.PhotoView;

public class PreviewActivity extends Activity {

    @Bind(R.id.preview)
    PhotoView preview;

    @Bind(R.id.bottom_layout)
    LinearLayout bottomLayout;

    @Bind(R.id.download_button)
    ImageView downloadButton;

    @Bind(R.id.share_button)
    ImageView shareButton;

	/**
	 * Kept as a field so onDestroy clears the same target the load was sent into.
	 */
	private GlideDrawableImageViewTarget imageViewTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        // Both click handlers and the image loading rely on this extra; without it the substring
        // and File calls fail with a NullPointerException.
        final String filePath = intent.getStringExtra("file_path");

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point sizePoint = new Point();
        display.getSize(sizePoint);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String talkId = getIntent().getStringExtra("talkId");
                final String commentId = getIntent().getStringExtra("comment_id");
                // Text after the last '/', so "/dir/123_bizchat_photo.jpg" gives
                // "123_bizchat_photo.jpg", and the next line's lazy pattern strips up to the first
                // "_bizchat_", checking for "photo.jpg".
                final String downloadName = filePath.substring(filePath.lastIndexOf("/") + 1);
                // fileSaveStorage saves it without its "<commentId>_bizchat_" prefix, under that name.
                File file = new File(Constant.BIZCHAT_FILE_SAVE_PATH + downloadName.replaceFirst(".*?_bizchat_", ""));
                // An existing saved copy only triggers a toast. A download starts only when both
                // talkId and commentId extras are non-empty; otherwise the tap does nothing.
                if (file.exists()) {
                    Utils.showToast(PreviewActivity.this, getString(R.string.image_downloaded));
                } else if (!TextUtils.isEmpty(talkId) && !TextUtils.isEmpty(commentId)) {
                    Utils.showToast(PreviewActivity.this, getString(R.string.image_downloading));
                    // loadInBackground blocks, so it runs on a plain thread, and the completion
                    // toast is posted back through runOnUiThread. An empty name from
                    // fileSaveStorage shows no completion toast.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PostGetCmtFileLoader loader = new PostGetCmtFileLoader(PreviewActivity.this, talkId, commentId, null);
                            final String name = FileUtils.fileSaveStorage(PreviewActivity.this, downloadName, loader.loadInBackground());
                            if (!TextUtils.isEmpty(name)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.showToast(PreviewActivity.this, getString(R.string.file_download_completed, name));
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }

        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Text after the last '.', so "photo.jpg" gives "jpg"; with no dot, lastIndexOf
                // returns -1 and the whole path is passed to the MIME lookup.
                String filePathExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
                File file = new File(filePath);

                Uri uri = FileUtils.getFileUri(PreviewActivity.this, file);

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(filePathExtension));
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // The grant flags let the app chosen in the chooser open the content URI that
                // getFileUri returned.
                share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(Intent.createChooser(share, getString(R.string.choice_share_account_or_app)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Utils.showToast(PreviewActivity.this, getString(R.string.media_can_not_play));
                }
            }
        });

        String fileName = getIntent().getStringExtra("file_name");

        // Any non-empty "file_name" extra hides the download and share bar, leaving only the
        // preview.
        if (!TextUtils.isEmpty(fileName) && !"".equals(fileName)) {
            bottomLayout.setVisibility(View.GONE);
        }

        // The bitmap looked up by file name fills the view right away, before Glide's load of the
        // full path arrives through imageViewTarget.
        preview.setImageBitmap(Utils.readImage(this, new File(filePath).getName()));

        imageViewTarget = new GlideDrawableImageViewTarget(preview);
        Glide.with(this).load(filePath).into(imageViewTarget);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the target in onDestroy cancels a pending load, so it does not deliver into a
        // destroyed activity; a stopped one keeps its image for when it is shown again.
        Glide.clear(imageViewTarget);
    }

}
