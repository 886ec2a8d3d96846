/*
 * Stand-in for iText's (kernel) PdfDocument: a source document over a PdfReader, or a target
 * document over a PdfWriter whose pages are written through OpenPDF's PdfCopy. Failures surface
 * as OpenPDF's unchecked exceptions, as iText's do.
 */
package com.itextpdf.kernel.pdf;

import com.itextpdf.forms.PdfPageFormCopier;
import com.lowagie.text.Document;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.pdf.PdfCopy;

import java.io.IOException;

public class PdfDocument {
    private final PdfReader reader;
    private final PdfWriter writer;
    // Opened on the writer's stream by the first copy into this document.
    private Document document;
    private PdfCopy copy;

    public PdfDocument(PdfWriter writer) {
        this.reader = null;
        this.writer = writer;
    }

    public PdfDocument(PdfReader reader) {
        this.reader = reader;
        this.writer = null;
    }

    /** Nothing to do: outlines are not copied. */
    public void initializeOutlines() {
    }

    public int getNumberOfPages() {
        return reader.reader.getNumberOfPages();
    }

    /** Appends pages fromPage to toPage (from 1, inclusive) of this document to the target. */
    public void copyPagesTo(int fromPage, int toPage, PdfDocument target, PdfPageFormCopier copier) {
        if (target.copy == null) {
            target.document = new Document();
            target.copy = new PdfCopy(target.document, target.writer.stream);
            target.document.open();
        }
        try {
            for (int page = fromPage; page <= toPage; page++) {
                target.copy.addPage(target.copy.getImportedPage(reader.reader, page));
            }
        } catch (IOException e) {
            throw new ExceptionConverter(e);
        }
    }

    /** Closes the source, or writes out the target and closes its file. */
    public void close() {
        if (reader != null) {
            reader.reader.close();
        } else if (document != null) {
            document.close();
        } else {
            try {
                writer.stream.close();
            } catch (IOException e) {
                throw new ExceptionConverter(e);
            }
        }
    }
}
