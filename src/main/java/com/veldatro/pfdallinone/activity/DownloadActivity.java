/*
 * Takes the title, source URL and target path from the intent and starts one DownloadTask in
 * onCreate. The task writes the response body to the target on a background thread. Its
 * onPostExecute, on the UI thread, hides the loading view, registers the file with the media
 * scanner on success and shows a result dialog that cannot be cancelled.
 */
package com.veldatro.pfdallinone.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.utility.FileUtils;
import com.veldatro.pfdallinone.webapi.SendGetRequest;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads "urlStr" to "filePath" with the loading view showing, tells the media scanner, then
 * names the saved file in a dialog whose OK goes home.
 */
public class DownloadActivity extends AppCompatActivity {

    AVLoadingIndicatorView loadingIndicator;
    String urlStr;
    String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        loadingIndicator = findViewById(R.id.progressBar);
        TextView titleText = findViewById(R.id.txtTitle);
        titleText.setText(getIntent().getStringExtra("fromTitle"));
        urlStr = getIntent().getStringExtra("urlStr");
        filePath = getIntent().getStringExtra("filePath");
        // The two extras are passed in this order: doInBackground reads the URL as params[0] and
        // the path as params[1].
        new DownloadTask().execute(urlStr, filePath);
    }

    private class DownloadTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            File file = new File(params[1]);
            try {
                // Creates any missing folders on the target's path; if that fails, opening the
                // stream below throws.
                file.getParentFile().mkdirs();
                HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // The nested finally blocks close the file first and then disconnect, on
                        // success or failure alike; an IOException from either still reaches the
                        // catch below.
                        SendGetRequest.copy(connection.getInputStream(), out);
                    } finally {
                        out.close();
                    }
                } finally {
                    connection.disconnect();
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                // A partial file is not left behind.
                file.delete();
                // Any IOException, from connecting, reading or writing, gives false and so the
                // error dialog.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingIndicator.setVisibility(View.GONE);
            if (success) {
                // Only a successfully written file is scanned, so it then appears in media-store
                // queries such as the file lists.
                FileUtils.notifyFileSystemChanged(filePath, DownloadActivity.this);
                showDialog(getResources().getString(R.string.finish), getResources().getString(R.string.file_name) + " " + filePath);
            } else {
                showDialog(getResources().getString(R.string.error), getResources().getString(R.string.error_occurred));
            }
        }
    }

    /**
     * The dialog cannot be cancelled and back is ignored, so its OK, which starts MainActivity, is
     * the only way on.
     */
    private void showDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(DownloadActivity.this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(DownloadActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        alertDialog.show();
    }

    /**
     * Back is ignored while downloading, as in PDFToExcelActivity.
     */
    @Override
    public void onBackPressed() {
    }
}
