/*
 * Stand-in for iText's DocumentException: a checked exception that carries the OpenPDF failure
 * (OpenPDF's own DocumentException is unchecked).
 */
package com.itextpdf.text;

public class DocumentException extends Exception {
    public DocumentException(Exception cause) {
        super(cause);
    }
}
