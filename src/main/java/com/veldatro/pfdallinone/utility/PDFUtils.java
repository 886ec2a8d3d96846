package com.veldatro.pfdallinone.utility;

import android.content.Context;

import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;

public class PDFUtils {

    /**
     * True when the PDF needs a password to open or carries encryption (an owner password only).
     */
    public static boolean isPDFEncrypted(String path, Context context) {
        try {
            PdfReader reader = new PdfReader(path);
            boolean encrypted = reader.isEncrypted();
            reader.close();
            return encrypted;
        } catch (BadPasswordException e) {
            return true;
        } catch (IOException e) {
            // An unreadable file is not treated as encrypted; the tool itself reports the error.
            e.printStackTrace();
            return false;
        }
    }
}
