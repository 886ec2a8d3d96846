/*
 * Stand-in for iText's (kernel) PdfWriter: the output file's stream, written by PdfDocument.
 */
package com.itextpdf.kernel.pdf;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PdfWriter {
    final OutputStream stream;

    public PdfWriter(String filename) throws FileNotFoundException {
        stream = new FileOutputStream(filename);
    }
}
