package com.veldatro.pfdallinone.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.artifex.mupdflib.AsyncTask;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.utility.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes "name-protected.pdf" beside the PDF, opened only with the given password.
 */
public class EncryptionTask extends AsyncTask<Void, Void, Boolean> {

    private String inputPath;
    private String outputPath;
    private String password;
    private Context context;
    private ProgressDialog progressDialog;

    public EncryptionTask(String path, String password, Context context) {
        this.inputPath = path;
        this.outputPath = path.substring(0, path.lastIndexOf('.')) + "-protected.pdf";
        this.password = password;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.protecting));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            PdfReader reader = new PdfReader(inputPath);
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPath));
            // The same password serves as user and owner password.
            byte[] passwordBytes = password.getBytes();
            stamper.setEncryption(passwordBytes, passwordBytes, PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
            stamper.close();
            reader.close();
            FileUtils.notifyFileSystemChanged(outputPath, context);
        } catch (IOException | DocumentException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("OK", null);
        if (success) {
            builder.setTitle(context.getString(R.string.finish));
            builder.setMessage(context.getString(R.string.file_name) + " " + outputPath);
        } else {
            builder.setTitle(context.getString(R.string.error));
        }
        builder.show();
    }
}
