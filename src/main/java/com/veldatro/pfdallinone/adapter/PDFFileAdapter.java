/*
 * Binds each cursor row to a list row. The path column gives the file name after the last slash,
 * and the size and date columns form the subtitle through Utils. One icon, chosen in the
 * constructor, is used for every row.
 */
package com.veldatro.pfdallinone.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.utility.Utils;

/**
 * Lists the query's files in cursor order, each with its name, size, date and a type icon.
 */
public class PDFFileAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private int iconRes;

    public PDFFileAdapter(Context context, Cursor c, String fileExtension) {
        super(context, c, 0);
        inflater = LayoutInflater.from(context);
        // Chosen once per adapter, not per row: "docx", "xlsx" and "pptx" get their own icons, and
        // any other extension, "pdf" included, gets the PDF icon.
        switch (fileExtension) {
            case "docx":
                iconRes = R.drawable.ic_word;
                break;
            case "xlsx":
                iconRes = R.drawable.ic_excel;
                break;
            case "pptx":
                iconRes = R.drawable.ic_ppt;
                break;
            default:
                iconRes = R.drawable.ic_pdf;
                break;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with its parent but not attached, since the list adds the row itself; bindView
        // fills it, also when a row is reused.
        return inflater.inflate(R.layout.list_pdf_file_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = view.findViewById(R.id.txtFileName);
        TextView subTitle = view.findViewById(R.id.txtDate);
        ImageView icon = view.findViewById(R.id.imgFileType);

        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
        title.setText(path.substring(path.lastIndexOf("/") + 1));
        // Built as the merge list's rows build it.
        long dateModified = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)));
        // Both columns are read as strings and parsed; the size is handed to buildTextFileSize as
        // an int.
        int size = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
        subTitle.setText(Utils.buildTextFileSize(size) + "    " + Utils.longToDateString(dateModified));
        icon.setImageResource(iconRes);
    }
}
