/*
 * Stand-in for the MuPDF viewer library's viewer and editor: shows the path of the document in
 * its intent's data, and renders nothing.
 */
package com.artifex.mupdflib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        Uri data = getIntent().getData();
        // A content: URI may have no path of its own; its whole text is shown then.
        text.setText(data.getPath() != null ? data.getPath() : data.toString());
        setContentView(text);
    }
}
