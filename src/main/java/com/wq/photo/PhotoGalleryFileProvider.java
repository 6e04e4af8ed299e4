/*
 * Subclasses the support-library FileProvider without changes, and keeps its provider authority
 * string in PROVIDER.
 */
package com.wq.photo;

import android.support.v4.content.FileProvider;

public class PhotoGalleryFileProvider extends FileProvider {
    public static final String PROVIDER = "com.wq.photo.fileprovider";
}
