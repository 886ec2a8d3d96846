package com.veldatro.pfdallinone.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.artifex.mupdflib.AsyncTask;
import com.lowagie.text.DocumentException;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.utility.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * With the right password writes "name-unlocked.pdf" beside the PDF, without encryption; a
 * wrong one writes nothing.
 */
public class UnlockTask extends AsyncTask<Void, Void, Boolean> {

    private String inputPath;
    private String outputPath;
    private String password;
    private Context context;
    private ProgressDialog progressDialog;
    private boolean wrongPassword;

    public UnlockTask(String path, String password, Context context) {
        this.inputPath = path;
        this.outputPath = path.substring(0, path.lastIndexOf('.')) + "-unlocked.pdf";
        this.password = password;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.unlocking));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            PdfReader reader = new PdfReader(inputPath, password.getBytes());
            // Rewriting needs the owner password; the user password alone opens but may not save.
            if (!reader.isOpenedWithFullPermissions()) {
                reader.close();
                wrongPassword = true;
                return false;
            }
            // A stamper given no encryption writes the document unencrypted.
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPath));
            stamper.close();
            reader.close();
            FileUtils.notifyFileSystemChanged(outputPath, context);
        } catch (BadPasswordException e) {
            wrongPassword = true;
            return false;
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
        } else if (wrongPassword) {
            builder.setMessage(context.getString(R.string.wrong_password));
        } else {
            builder.setTitle(context.getString(R.string.error));
        }
        builder.show();
    }
}
