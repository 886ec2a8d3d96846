/*
 * Stand-in for iText's Document: OpenPDF's Document under the iText name.
 */
package com.itextpdf.text;

public class Document extends com.lowagie.text.Document {
}
