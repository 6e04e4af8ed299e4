// Stands in for the photo library's gallery screen: the system picker chooses one image or video
// (the kinds MimeType lists), or the camera takes one when asked, and the result is RESULT_OK with
// the file's plain path in the ArrayList<String> extra "data". Picked content is copied into the
// cache directory.
package com.wq.photo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class PickActivity extends Activity {
    private boolean video;
    private File shot;
    private Uri shotUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = getIntent().getIntExtra("mode", 0) == 1;
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(video ? "video/mp4" : "image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, video ? new String[]{"video/mp4"}
                        : new String[]{"image/jpeg", "image/png", "image/gif"}), null);
        if (getIntent().getBooleanExtra("camera", false)) {
            shot = new File(getCacheDir(), (video ? "VID_" : "IMG_") + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
            shotUri = FileProvider.getUriForFile(this, PhotoGalleryFileProvider.PROVIDER, shot);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{
                    new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, shotUri)
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)});
        }
        startActivityForResult(chooser, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = data == null ? null : data.getData();
        String path = null;
        if (resultCode == RESULT_OK) {
            // The camera writes to the shot file and may return no Uri.
            path = uri == null || uri.equals(shotUri) ? shot.getPath()
                    : "file".equals(uri.getScheme()) ? uri.getPath() : copy(uri);
        }
        if (path != null) {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("data", new ArrayList<>(Collections.singletonList(path))));
        }
        finish();
    }

    private String copy(Uri uri) {
        String name = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // Only MP4 was asked for, and the chat sends a path ending in ".mp4" as a video.
        if (video && !MimeType.isMatch(MimeType.MP4.values(), name)) {
            name += ".mp4";
        }
        File file = new File(getCacheDir(), name);
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
