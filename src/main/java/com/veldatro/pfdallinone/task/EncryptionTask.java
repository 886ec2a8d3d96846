/*
 * Encrypts a copy in one background pass. The constructor fixes the output path so PdfTask can
 * name it in the result dialog, and doInBackground stamps the reader's content into that path with
 * AES-128.
 */
package com.veldatro.pfdallinone.task;

import android.content.Context;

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
public class EncryptionTask extends PdfTask<Void> {

    private String inputPath;
    private String password;

    public EncryptionTask(String path, String password, Context context) {
        super(context, R.string.protecting);
        this.inputPath = path;
        // Replaces the text from the last dot onward, so "a/report.pdf" gives
        // "a/report-protected.pdf".
        this.outputPath = path.substring(0, path.lastIndexOf('.')) + "-protected.pdf";
        this.password = password;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            PdfReader reader = new PdfReader(inputPath);
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPath));
            // The same password serves as user and owner password.
            byte[] passwordBytes = password.getBytes();
            // Printing is the only permission granted to a user who opens the file with the
            // password.
            stamper.setEncryption(passwordBytes, passwordBytes, PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
            stamper.close();
            reader.close();
            FileUtils.notifyFileSystemChanged(outputPath, context);
        } catch (IOException | DocumentException e) {
            e.printStackTrace();
            // False makes PdfTask show its error dialog instead of the file name.
            return false;
        }
        return true;
    }
}
