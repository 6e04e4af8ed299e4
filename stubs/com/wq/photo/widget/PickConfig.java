// Stands in for the photo library's picker settings: build() opens com.wq.photo.PickActivity for
// request 10607. It picks one item, photos (mode 0) or videos (mode 1), with the camera offered
// when asked; the grid, colour and crop settings belong to the library's own gallery screen,
// which the stand-in leaves to the system picker (the app asks for no crop).
package com.wq.photo.widget;

import android.app.Activity;
import android.content.Intent;

import com.wq.photo.PickActivity;
import com.yalantis.ucrop.UCrop;

public class PickConfig {
    public static final int MODE_SINGLE_PICK = 1;

    public static class Builder {
        private final Activity activity;
        private boolean camera;
        private int mode;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder maxPickSize(int maxPickSize) {
            return this;
        }

        public Builder isneedcamera(boolean camera) {
            this.camera = camera;
            return this;
        }

        public Builder spanCount(int spanCount) {
            return this;
        }

        public Builder actionBarcolor(int color) {
            return this;
        }

        public Builder isneedcrop(boolean crop) {
            return this;
        }

        public Builder setUropOptions(UCrop.Options options) {
            return this;
        }

        public Builder isSqureCrop(boolean squareCrop) {
            return this;
        }

        public Builder pickMode(int pickMode) {
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public void build() {
            activity.startActivityForResult(new Intent(activity, PickActivity.class)
                    .putExtra("mode", mode).putExtra("camera", camera), 10607);
        }
    }
}
