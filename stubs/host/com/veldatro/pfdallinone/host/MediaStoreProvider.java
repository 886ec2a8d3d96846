/*
 * Stand-in for the device's MediaStore: the content provider of the authority "media". Each query
 * lists the files under external storage afresh and runs the caller's query on that list.
 */
package com.veldatro.pfdallinone.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Fills a fresh in-memory table "files" (_id, _display_name, date_modified in seconds, _data,
     * _size, mime_type) with every file under external storage and queries it. Every volume and
     * collection sees the same files; a URI that ends in a number (one item) keeps only the row
     * with that _id.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The database lives as long as the cursor that reads it.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT,"
                + " date_modified INTEGER, _data TEXT, _size INTEGER, mime_type TEXT)");
        addFiles(db, Environment.getExternalStorageDirectory());
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            String[] idArg = {last};
            selection = DatabaseUtils.concatenateWhere("_id = ?", selection);
            selectionArgs = selectionArgs == null ? idArg : DatabaseUtils.appendSelectionArgs(idArg, selectionArgs);
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Adds the files under dir, in its subfolders too, one row each. */
    private static void addFiles(SQLiteDatabase db, File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File file : children) {
            if (file.isDirectory()) {
                addFiles(db, file);
                continue;
            }
            String name = file.getName();
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            ContentValues row = new ContentValues();
            row.put("_display_name", name);
            row.put("date_modified", file.lastModified() / 1000);
            row.put("_data", file.getAbsolutePath());
            row.put("_size", file.length());
            row.put("mime_type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            db.insert("files", null, row);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
