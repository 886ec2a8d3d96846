/*
 * Stand-in for iText's PdfImportedPage: holds the OpenPDF page that PdfCopy imported.
 */
package com.itextpdf.text.pdf;

public class PdfImportedPage {
    final com.lowagie.text.pdf.PdfImportedPage page;

    PdfImportedPage(com.lowagie.text.pdf.PdfImportedPage page) {
        this.page = page;
    }
}
