/*
 * Converts the PDF whose path arrives in the fileInputPath extra into an Excel file through a
 * remote service, then hands the result to DownloadActivity. onCreate runs startConversion, which
 * checks the path and the network, loads the service URLs from Firebase Remote Config when needed,
 * and uploads the file. uploadHandler receives the upload reply, stores jobId and starts polling.
 * Each status reply goes to statusHandler, which opens DownloadActivity, polls again or fails. The
 * failures handled here go through showErrorDialog, whose OK button opens MainActivity.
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
import android.util.Log;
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
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFToExcelActivity extends AppCompatActivity {

    AVLoadingIndicatorView loadingIndicator;
    TextView convertingText;

    /**
     * Path of the source PDF. It is uploaded, and its file name is reused later for the .xlsx
     * output path.
     */
    String inputPath;
    String responseText;
    String downloadUrl;
    /**
     * Replaced with a fresh Handler before each poll, and each GET request is given the instance
     * that is current when the request is built.
     */
    Handler statusHandler;
    Handler uploadHandler;
    /**
     * Set from the upload reply and reused by every status poll, so it is filled in before the
     * first status request is built.
     */
    String jobId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfto_excel);
        startConversion();
    }

    private void startConversion() {
        loadingIndicator = findViewById(R.id.progressBar);
        convertingText = findViewById(R.id.txtConverting);
        inputPath = getIntent().getStringExtra("fileInputPath");
        // A null or empty path starts nothing: there is no upload and no dialog, and the loading
        // screen stays as it is.
        if (inputPath != null && !inputPath.equals("")) {
            if (Utility.isNetworkConnected(getApplicationContext())) {
                // When the URLs are already known, the upload starts at once. Otherwise they are
                // fetched first, and fetchRemoteConfig starts the upload itself on success.
                if (Constants.checkFirebaseSuccessful()) {
                    uploadFile();
                } else {
                    fetchRemoteConfig();
                }
            } else {
                showErrorDialog(getResources().getString(R.string.no_internet));
            }
        }
    }

    private void fetchRemoteConfig() {
        // This is 3600 seconds, so a fetch within an hour of the last one may be served from
        // cached values. Developer mode sets it to 0 so that every fetch goes to the server.
        long cacheExpiration = 1 * 60 * 60;
        if (MyApplication.mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        MyApplication.mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values are activated before any getString call, so the reads below
                    // see the new values rather than the previous ones.
                    MyApplication.mFirebaseRemoteConfig.activateFetched();
                    // The URLs are copied into static Constants fields, which uploadFile and both
                    // handlers use to build their request URLs.
                    Constants.uploadURLpdfToExcel = MyApplication.mFirebaseRemoteConfig.getString("uploadURLpdfToExcel");
                    Constants.getStatusURL = MyApplication.mFirebaseRemoteConfig.getString("getStatusURL");
                    Constants.uploadURL = MyApplication.mFirebaseRemoteConfig.getString("uploadURL");
                    Constants.startURL = MyApplication.mFirebaseRemoteConfig.getString("startURL");
                    Constants.initTaskURL = MyApplication.mFirebaseRemoteConfig.getString("initTaskURL");
                    Constants.baseUrlConvertXtoY = MyApplication.mFirebaseRemoteConfig.getString("baseUrlConvertXtoY");
                    Constants.baseUrlPDFtoExcel = MyApplication.mFirebaseRemoteConfig.getString("baseUrlPDFtoExcel");
                    Log.i("Convert", Constants.baseUrlPDFtoExcel);
                    uploadFile();
                } else {
                    // A failed fetch is reported with the no-internet message, the same one shown
                    // when there is no network.
                    showErrorDialog(getResources().getString(R.string.no_internet));
                }
            }
        });
    }

    private void uploadFile() {
        // The handler is created first because the request object below takes the uploadHandler
        // reference when it is constructed.
        setupUploadHandler();
        HashMap<String, String> params = new HashMap<String, String>();
        SendPostRequest sendPostRequest = new SendPostRequest(this, uploadHandler, params, "Filedata", "pdf");
        // The upload URL is the base URL followed directly by the upload path, with no separator
        // added. The PDF path goes in as the second argument, and params is empty.
        sendPostRequest.execute(Constants.baseUrlPDFtoExcel + Constants.uploadURLpdfToExcel, inputPath);
    }


    private void setupUploadHandler() {
        // The handler is built on the UI thread, so its callback runs there and can show dialogs
        // and start activities.
        uploadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // message.obj is taken as the reply text and parsed as JSON. A reply that is not
                // JSON, or has no status, ends in the catch block.
                responseText = message.obj.toString();
                try {
                    JSONObject responseObject = new JSONObject(responseText);
                    String status = responseObject.getString("status");
                    // Status is compared as the text "1", and any other value ends with the error
                    // dialog.
                    if (status.equalsIgnoreCase("1")) {
                        jobId = responseObject.getString("jobId");
                        // statusHandler is created before the GET request because the request
                        // takes the handler reference when it is constructed.
                        setupStatusHandler();

                        int min = 0;
                        int max = 9;
                        Random r = new Random();
                        // nextInt(9) yields 0 to 8, which is sent as the rand query parameter.
                        int randomInteger = r.nextInt(max - min);

                        // jobId is appended straight after getStatusURL, so that value must end
                        // where the id belongs, and "&rand=" expects a query string to be open
                        // already. For example, job "42" with rand 5 gives base + status path +
                        // "42&rand=5".
                        String statusUrl = Constants.baseUrlPDFtoExcel + Constants.getStatusURL + jobId + "&rand=" + randomInteger;
                        SendGetRequest sendGetRequest = new SendGetRequest(PDFToExcelActivity.this, statusHandler);
                        sendGetRequest.execute(statusUrl);
                    } else {
                        showErrorDialog(getResources().getString(R.string.error_occurred));
                    }
                } catch (JSONException exception) {
                    showErrorDialog(getResources().getString(R.string.error_occurred));
                }
                // Returning true marks the message as handled, so the Handler does nothing further
                // with it.
                return true;
            }
        });
    }

    private void setupStatusHandler() {
        statusHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    JSONObject responseObject = new JSONObject(message.obj.toString());
                    // The status is trimmed before comparison, so " converted\n" still matches.
                    String status = responseObject.getString("status").trim();
                    if (status.equalsIgnoreCase("converted")) {
                        downloadUrl = responseObject.getString("download_url").trim();
                        // Every slash is removed, not only a leading one, before the value is
                        // appended to the base URL. For example, "/out.xlsx" becomes "out.xlsx".
                        downloadUrl = downloadUrl.replace("/", "");

                        String fileName = Utility.getFileName(new File(inputPath));
                        String urlStr = Constants.baseUrlPDFtoExcel + downloadUrl;

                        // No separators are added here, so APP_FOLDER itself must supply them
                        // around the folder name.
                        String outputFolderPath = Environment.getExternalStorageDirectory().toString() + Constants.APP_FOLDER;
                        String filePath = outputFolderPath + fileName + ".xlsx";

                        // This screen does not download the file. DownloadActivity receives the
                        // remote URL and the local target path.
                        Intent intent = new Intent(PDFToExcelActivity.this, DownloadActivity.class);
                        intent.putExtra("fromTitle", "PDF To Excel");
                        intent.putExtra("urlStr", urlStr);
                        intent.putExtra("filePath", filePath);
                        startActivity(intent);
                    } else if (status.equalsIgnoreCase("converting")){
                        // Still converting: poll the status again
                        setupStatusHandler();

                        int min = 0;
                        int max = 9;
                        Random r = new Random();
                        int randomInteger = r.nextInt(max - min);

                        String statusUrl = Constants.baseUrlPDFtoExcel + Constants.getStatusURL + jobId + "&rand=" + randomInteger;
                        SendGetRequest sendGetRequest = new SendGetRequest(PDFToExcelActivity.this, statusHandler);
                        sendGetRequest.execute(statusUrl);
                    }  else {
                        showErrorDialog(getResources().getString(R.string.error_occurred));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorDialog(getResources().getString(R.string.error_occurred));
                }
                return true;
            }
        });
    }

    private void showErrorDialog(String message) {
        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(PDFToExcelActivity.this);
        alertDialog.setMessage(message);
        // With cancelling off, back and outside taps cannot dismiss the dialog. OK is the only way
        // out.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(PDFToExcelActivity.this, MainActivity.class);
                        startActivity(intent);
                    }});
        alertDialog.show();
    }

    /**
     * The empty body ignores back for the whole conversion, so the screen is left only through the
     * error dialog or DownloadActivity.
     */
    @Override
    public void onBackPressed() {
    }
}
