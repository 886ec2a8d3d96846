/*
 * Stand-in for iText's PdfNumber: holds an OpenPDF PdfNumber.
 */
package com.itextpdf.text.pdf;

public class PdfNumber {
    final com.lowagie.text.pdf.PdfNumber number;

    public PdfNumber(int value) {
        number = new com.lowagie.text.pdf.PdfNumber(value);
    }

    public int intValue() {
        return number.intValue();
    }
}
