/*
 * Stand-in for the esafirm image picker: asks the system's image chooser (ACTION_PICK on the
 * MediaStore images) for one image and turns the picked URI into an Image.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.esafirm.imagepicker.model.Image;

public class ImagePicker {
    /** The request code the chooser is started under. */
    public static final int REQUEST_CODE = 553;

    // Kept by start() so that getFirstImageOrNull, which gets no context, can resolve content: URIs.
    private static Context appContext;

    private final Activity activity;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    /** Only one image is ever picked here. */
    public ImagePicker single() {
        return this;
    }

    /** The system chooser draws its own title; the text is not used. */
    public ImagePicker toolbarImageTitle(String title) {
        return this;
    }

    public void start() {
        appContext = activity.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** True for a result of this picker's request that came back OK with data. */
    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null;
    }

    /**
     * The picked image: the path of a file: URI, or the _data column of a content: URI; null
     * when there is no URI or the provider has no row for it.
     */
    public static Image getFirstImageOrNull(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return new Image(uri.getPath());
        }
        Cursor cursor = appContext.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? new Image(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }
}
