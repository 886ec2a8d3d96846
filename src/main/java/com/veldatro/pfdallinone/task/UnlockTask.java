/*
 * Runs in the background through PdfTask. doInBackground opens the PDF with the password, stamps
 * an unencrypted copy and records in wrongPassword why it failed. showFailure, called from
 * PdfTask's onPostExecute after that, reads the flag to choose the dialog text.
 */
package com.veldatro.pfdallinone.task;

import android.app.AlertDialog;
import android.content.Context;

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
public class UnlockTask extends PdfTask<Void> {

    private String inputPath;
    private String password;
    /**
     * Set only in doInBackground and read afterwards in showFailure; false on failure means an I/O
     * or document error.
     */
    private boolean wrongPassword;

    public UnlockTask(String path, String password, Context context) {
        super(context, R.string.unlocking);
        this.inputPath = path;
        // For example, "a/report.pdf" becomes "a/report-unlocked.pdf".
        this.outputPath = path.substring(0, path.lastIndexOf('.')) + "-unlocked.pdf";
        this.password = password;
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
            // A password that matches neither the user nor the owner password throws here, before
            // anything is written.
            wrongPassword = true;
            return false;
        } catch (IOException | DocumentException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void showFailure(AlertDialog.Builder builder) {
        if (wrongPassword) {
            // The wrong-password case sets only a message, without the error title that the base
            // method sets.
            builder.setMessage(context.getString(R.string.wrong_password));
        } else {
            super.showFailure(builder);
        }
    }
}
