package com.veldatro.pfdallinone.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.artifex.mupdflib.AsyncTask;
import com.veldatro.pfdallinone.R;

/**
 * A PDF job run in the background, as RotateActivity runs its own: a progress dialog while it
 * runs, then a dialog naming the written file, or the error.
 */
abstract class PdfTask<Params> extends AsyncTask<Params, Void, Boolean> {

    protected Context context;
    protected String outputPath;
    private int progressMessage;
    private ProgressDialog progressDialog;

    PdfTask(Context context, int progressMessage) {
        this.context = context;
        this.progressMessage = progressMessage;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(progressMessage));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("OK", null);
        if (success) {
            builder.setTitle(context.getString(R.string.finish));
            builder.setMessage(context.getString(R.string.file_name) + " " + outputPath + resultDetails());
        } else {
            showFailure(builder);
        }
        builder.show();
    }

    /** Text added below the written file's name; none by default. */
    protected String resultDetails() {
        return "";
    }

    protected void showFailure(AlertDialog.Builder builder) {
        builder.setTitle(context.getString(R.string.error));
    }
}
