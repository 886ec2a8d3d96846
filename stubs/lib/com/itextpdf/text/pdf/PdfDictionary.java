/*
 * Stand-in for iText's PdfDictionary: a view of an OpenPDF dictionary that reads and writes
 * through to it.
 */
package com.itextpdf.text.pdf;

public class PdfDictionary {
    private final com.lowagie.text.pdf.PdfDictionary dictionary;

    PdfDictionary(com.lowagie.text.pdf.PdfDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /** The number under the key, or null when the key is absent or not a number. */
    public PdfNumber getAsNumber(PdfName key) {
        com.lowagie.text.pdf.PdfNumber number = dictionary.getAsNumber(key.name);
        return number == null ? null : new PdfNumber(number.intValue());
    }

    public void put(PdfName key, PdfNumber value) {
        dictionary.put(key.name, value.number);
    }
}
