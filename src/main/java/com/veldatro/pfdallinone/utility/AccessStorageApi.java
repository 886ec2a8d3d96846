package com.veldatro.pfdallinone.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class AccessStorageApi {

    /**
     * The file path behind a file: URI, or a content: URI's _data column; null when there is
     * none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A provider without a _data column throws; that also means no path.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
