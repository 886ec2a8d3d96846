/*
 * Stand-in for iText's (kernel) PdfReader: holds an OpenPDF PdfReader.
 */
package com.itextpdf.kernel.pdf;

import java.io.IOException;

public class PdfReader {
    final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(String filename) throws IOException {
        reader = new com.lowagie.text.pdf.PdfReader(filename);
    }

    public void close() {
        reader.close();
    }
}
