/*
 * Runs one conversion as a chain of three requests to the service, each started from the previous
 * one's handler: initTask stores the task id, uploadFile sends the file to that task, and
 * startTask reads the download URL. The URLs live in static Constants fields; when any of them is
 * empty, a Remote Config fetch fills them all before the chain starts. Each response goes through
 * StatusHandler, which goes on only at the awaited status, and any failure shows a dialog whose OK
 * opens MainActivity. The last step hands off to DownloadActivity.
 */
package com.veldatro.pfdallinone.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.veldatro.pfdallinone.MyApplication;
import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.utility.Constants;
import com.veldatro.pfdallinone.utility.Utility;
import com.veldatro.pfdallinone.webapi.SendGetRequest;
import com.veldatro.pfdallinone.webapi.SendPostRequest;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the file from "fileInputPath" as "type-to-type" says: asks the service for a task,
 * uploads the file to it, starts it, then passes the download URL and the target path to
 * DownloadActivity.
 */
public class ConvertActivity extends AppCompatActivity {

    AVLoadingIndicatorView loadingIndicator;
    TextView convertingText;

    String inputPath;
    String type;
    /**
     * Set from the init response and appended to the upload and start URLs, so it must be set
     * before uploadFile runs.
     */
    String taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert);
        startConversion();
    }

    private void startConversion() {
        loadingIndicator = findViewById(R.id.progressBar);
        convertingText = findViewById(R.id.txtConverting);
        inputPath = getIntent().getStringExtra("fileInputPath");
        type = getIntent().getStringExtra("type-to-type");
        // A null or empty path starts nothing; a missing network goes straight to the error
        // dialog, and URLs that are already loaded skip the fetch.
        if (inputPath != null && !inputPath.equals("")) {
            if (Utility.isNetworkConnected(getApplicationContext())) {
                if (Constants.checkFirebaseSuccessful()) {
                    initTask();
                } else {
                    fetchRemoteConfig();
                }
            } else {
                showErrorDialog(getResources().getString(R.string.no_internet));
            }
        }
    }

    private void fetchRemoteConfig() {
        // In seconds, so 3600 lets a fetch within an hour of the last one be served from cache;
        // developer mode sets 0 so each fetch reaches the server.
        long cacheExpiration = 1 * 60 * 60;
        if (MyApplication.mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        MyApplication.mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Activating makes the fetched values the ones getString returns; without it,
                    // the fields below would get the previously active values.
                    MyApplication.mFirebaseRemoteConfig.activateFetched();
                    Constants.uploadURLpdfToExcel = MyApplication.mFirebaseRemoteConfig.getString("uploadURLpdfToExcel");
                    Constants.getStatusURL = MyApplication.mFirebaseRemoteConfig.getString("getStatusURL");
                    Constants.uploadURL = MyApplication.mFirebaseRemoteConfig.getString("uploadURL");
                    Constants.startURL = MyApplication.mFirebaseRemoteConfig.getString("startURL");
                    Constants.initTaskURL = MyApplication.mFirebaseRemoteConfig.getString("initTaskURL");
                    Constants.baseUrlConvertXtoY = MyApplication.mFirebaseRemoteConfig.getString("baseUrlConvertXtoY");
                    Constants.baseUrlPDFtoExcel = MyApplication.mFirebaseRemoteConfig.getString("baseUrlPDFtoExcel");
                    initTask();
                } else {
                    showErrorDialog(getResources().getString(R.string.no_internet));
                }
            }
        });
    }

    /**
     * Step 1: GET init, answered with the task id.
     */
    private void initTask() {
        // The Handler binds to this thread's looper, so the callback runs on the UI thread, where
        // the dialogs and the next request are started.
        Handler initHandler = new Handler(new StatusHandler("1") {
            @Override
            void onStatus(JSONObject responseObject) throws JSONException {
                taskId = responseObject.getString("task");
                uploadFile();
            }
        });
        // The base, the init path and the type are joined with no separator added, so each stored
        // piece must carry its own slashes.
        new SendGetRequest(this, initHandler).execute(Constants.baseUrlConvertXtoY + Constants.initTaskURL + type);
    }

    /**
     * Step 2: POST the file to the task.
     */
    private void uploadFile() {
        Handler uploadHandler = new Handler(new StatusHandler("1") {
            @Override
            void onStatus(JSONObject responseObject) {
                startTask();
            }
        });
        HashMap<String, String> params = new HashMap<String, String>();
        // Takes the text after the last dot, so "report.docx" gives "docx"; a path with no dot
        // gives the whole path, because lastIndexOf returns -1.
        String fileType = inputPath.substring(inputPath.lastIndexOf('.') + 1);
        // The file goes under the form field "Filedata" with an empty parameter map; the path is
        // passed as the second execute argument.
        new SendPostRequest(this, uploadHandler, params, "Filedata", fileType)
                .execute(Constants.baseUrlConvertXtoY + Constants.uploadURL + taskId, inputPath);
    }

    /**
     * Step 3: GET start, answered with the download URL once converted.
     */
    private void startTask() {
        Handler startHandler = new Handler(new StatusHandler("converted") {
            @Override
            void onStatus(JSONObject responseObject) throws JSONException {
                // Every "/" is removed from the trimmed value, not only a leading one, before it
                // is joined to the base URL.
                String downloadUrl = responseObject.getString("download_url").trim().replace("/", "");
                startDownload(Constants.baseUrlConvertXtoY + downloadUrl);
            }
        });
        new SendGetRequest(this, startHandler).execute(Constants.baseUrlConvertXtoY + Constants.startURL + taskId);
    }

    /**
     * Reads the service's JSON answer and goes on when its status is the awaited one; any other
     * status, or an answer that is not JSON, shows the error dialog.
     */
    private abstract class StatusHandler implements Handler.Callback {
        /**
         * Compared after trimming and ignoring case: init and upload await "1", and start awaits
         * "converted".
         */
        private String awaitedStatus;

        StatusHandler(String awaitedStatus) {
            this.awaitedStatus = awaitedStatus;
        }

        abstract void onStatus(JSONObject responseObject) throws JSONException;

        @Override
        public boolean handleMessage(Message message) {
            try {
                // message.obj is read through toString as the response body; a missing "status"
                // key throws JSONException and lands in the error branch.
                JSONObject responseObject = new JSONObject(message.obj.toString());
                if (responseObject.getString("status").trim().equalsIgnoreCase(awaitedStatus)) {
                    onStatus(responseObject);
                } else {
                    showErrorDialog(getResources().getString(R.string.error_occurred));
                }
            } catch (JSONException e) {
                showErrorDialog(getResources().getString(R.string.error_occurred));
            }
            // Returning true marks the message as handled, so the Handler does not go on to its
            // own handleMessage.
            return true;
        }
    }

    private void startDownload(String urlStr) {
        String title;
        String extension;
        // Maps the conversion type to the title DownloadActivity shows and to the output
        // extension; pdf-to-image yields a zip, and any type not listed falls to the JPG To PDF
        // case.
        switch (type) {
            case "pdf-to-ppt":
                title = "PDF To PowerPoint";
                extension = ".pptx";
                break;
            case "pdf-to-word":
                title = "PDF To Word";
                extension = ".docx";
                break;
            case "pdf-to-image":
                title = "PDF To JPG";
                extension = ".zip";
                break;
            case "ppt-to-pdf":
                title = "PowerPoint To PDF";
                extension = ".pdf";
                break;
            case "word-to-pdf":
                title = "Word To PDF";
                extension = ".pdf";
                break;
            case "excel-to-pdf":
                title = "Excel To PDF";
                extension = ".pdf";
                break;
            default:
                title = "JPG To PDF";
                extension = ".pdf";
                break;
        }
        String fileName = Utility.getFileName(new File(inputPath));
        // APP_FOLDER begins and ends with "/", so fileName and the extension are appended
        // directly; whatever getFileName returns is followed by the new extension.
        String outputFolderPath = Environment.getExternalStorageDirectory().toString() + Constants.APP_FOLDER;

        Intent intent = new Intent(ConvertActivity.this, DownloadActivity.class);
        intent.putExtra("fromTitle", title);
        intent.putExtra("urlStr", urlStr);
        intent.putExtra("filePath", outputFolderPath + fileName + extension);
        startActivity(intent);
    }

    /**
     * The dialog cannot be cancelled and back is ignored, so OK, which starts MainActivity, is the
     * only way on from an error.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ConvertActivity.this);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(ConvertActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        alertDialog.show();
    }

    /**
     * Back is ignored while converting, as in PDFToExcelActivity.
     */
    @Override
    public void onBackPressed() {
    }
}
