/*
 * Stand-in for iText's PdfReader: holds an OpenPDF PdfReader.
 */
package com.itextpdf.text.pdf;

import java.io.IOException;

public class PdfReader {
    final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(String filename) throws IOException {
        reader = new com.lowagie.text.pdf.PdfReader(filename);
    }

    public int getNumberOfPages() {
        return reader.getNumberOfPages();
    }

    /** The page's own dictionary (pages count from 1): changes to it go into the document. */
    public PdfDictionary getPageN(int pageNum) {
        return new PdfDictionary(reader.getPageN(pageNum));
    }

    public void close() {
        reader.close();
    }
}
