/*
 * Stand-in for iText's PdfName: holds an OpenPDF PdfName.
 */
package com.itextpdf.text.pdf;

public class PdfName {
    public static final PdfName ROTATE = new PdfName(com.lowagie.text.pdf.PdfName.ROTATE);

    final com.lowagie.text.pdf.PdfName name;

    private PdfName(com.lowagie.text.pdf.PdfName name) {
        this.name = name;
    }
}
