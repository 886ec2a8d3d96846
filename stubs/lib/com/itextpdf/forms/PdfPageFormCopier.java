/*
 * Stand-in for iText's PdfPageFormCopier: carries nothing; OpenPDF's PdfCopy copies each page
 * with its annotations.
 */
package com.itextpdf.forms;

public class PdfPageFormCopier {
}
