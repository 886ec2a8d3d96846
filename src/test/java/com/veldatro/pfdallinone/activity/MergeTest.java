/*
 * Drives the merge flow from the home tile. ListPdfActivityMultiChoice lists the PDFs, and a tap
 * on a row's item_merge area picks or unpicks it. txtMerge shows the count and opens a name
 * dialog, after which MergingActivity writes the result under Constants.MERGE_FOLDER and reports
 * it in an alert. The tests check that the pick order carries into the output pages, that a locked
 * file or a single pick stops the merge, and that an unreadable file ends in an Error alert with
 * no output file.
 */
package com.veldatro.pfdallinone.activity;

import static com.veldatro.pfdallinone.TestSupport.device;
import static com.veldatro.pfdallinone.TestSupport.follow;
import static com.veldatro.pfdallinone.TestSupport.home;
import static com.veldatro.pfdallinone.TestSupport.pdf;
import static com.veldatro.pfdallinone.TestSupport.storageFile;
import static com.veldatro.pfdallinone.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.utility.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Merge: pick PDFs on the multi-choice list, name the result, and MergingActivity writes it. */
@RunWith(RobolectricTestRunner.class)
public class MergeTest {

    @Before
    public void setUp() {
        device();
    }

    @Test
    public void mergeWritesAllPagesInTheOrderPicked() throws Exception {
        File a = pdf("a.pdf", "A one", "A two");
        // Rows are later found by name through row(), so the test does not depend on where each
        // file sits in the list.
        a.setLastModified(a.lastModified() - 60_000);
        File b = pdf("b.pdf", "B one");
        ListPdfActivityMultiChoice list = list();
        TextView merge = list.findViewById(R.id.txtMerge);
        View rowA = row(list, "a.pdf");
        View boxA = rowA.findViewById(R.id.checkbox);
        // Clicking a.pdf's checkbox, then its item_merge area, then its checkbox again must leave
        // no file picked, as the count text shows.
        boxA.performClick();
        rowA.findViewById(R.id.item_merge).performClick();
        boxA.performClick();
        assertEquals("Merge 0 file(s)", merge.getText().toString());
        tap(list, "a.pdf");
        // A row tap then picks a.pdf, and a checkbox click on a newly built row must not unpick
        // it. b.pdf is tapped last, so it is number 2 in txtFilesToMerge and its page comes last
        // in the output.
        row(list, "a.pdf").findViewById(R.id.checkbox).performClick();
        tap(list, "b.pdf");
        assertEquals("Merge 2 file(s)", merge.getText().toString());
        assertEquals("1. a.pdf\n2. b.pdf\n", ((TextView) list.findViewById(R.id.txtFilesToMerge)).getText().toString());
        merge.performClick();

        Dialog name = ShadowDialog.getLatestDialog();
        EditText input = name.findViewById(R.id.inputName);
        View done = name.findViewById(R.id.dialogButtonOK);
        // OK stays disabled while the name field is empty and follows each edit, back to disabled
        // when the text is cleared.
        assertFalse(done.isEnabled());
        input.setText("x");
        assertTrue(done.isEnabled());
        input.setText("");
        assertFalse(done.isEnabled());
        input.setText("joined.pdf");
        done.performClick();

        MergingActivity merging = follow(list, MergingActivity.class);
        waitFor("the result", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The output path is the storage root plus MERGE_FOLDER plus the typed name, and the alert
        // message must name exactly that path.
        File out = new File(Environment.getExternalStorageDirectory() + Constants.MERGE_FOLDER + "joined.pdf");
        assertEquals("File name: " + out.getPath(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        PdfReader reader = new PdfReader(out.getPath());
        // The three pages come in pick order, a.pdf's two and then b.pdf's one. PdfTextExtractor
        // numbers pages from 1, hence texts[page - 1].
        assertEquals(3, reader.getNumberOfPages());
        String[] texts = {"A one", "A two", "B one"};
        for (int page = 1; page <= 3; page++) {
            assertEquals(texts[page - 1], new PdfTextExtractor(reader).getTextFromPage(page).trim());
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The result alert's positive button must lead back to MainActivity.
        follow(merging, MainActivity.class);
    }

    @Test
    public void aLockedFileOrASingleFileStopsTheMerge() throws Exception {
        pdf("a.pdf", "A");
        // locked.pdf is made by encrypting tmp.pdf with AES-128 and password pw for both user and
        // owner. tmp.pdf is then deleted, so only a.pdf and locked.pdf are listed.
        File plain = pdf("tmp.pdf", "L");
        PdfStamper stamper = new PdfStamper(new PdfReader(plain.getPath()),
                new FileOutputStream(new File(plain.getParent(), "locked.pdf")));
        stamper.setEncryption("pw".getBytes(), "pw".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        stamper.close();
        plain.delete();
        ListPdfActivityMultiChoice list = list();
        TextView merge = list.findViewById(R.id.txtMerge);

        tap(list, "a.pdf");
        // Two taps pick and then unpick locked.pdf, leaving one file. Merging a single file must
        // open no dialog at all.
        tap(list, "locked.pdf");
        tap(list, "locked.pdf");
        assertEquals("Merge 1 file(s)", merge.getText().toString());
        merge.performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // With locked.pdf picked again, merging must show the unlock alert, start no activity, and
        // leave that alert as the only dialog shown in this test.
        tap(list, "locked.pdf");
        merge.performClick();
        assertEquals("Please unlock PDF(s) first",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void anUnreadableFileFailsTheMerge() throws Exception {
        pdf("a.pdf", "A");
        // broken.pdf carries a .pdf name but holds plain text, so it is listed yet cannot be read
        // as a PDF during the merge.
        Files.write(storageFile("broken.pdf").toPath(), "not a PDF".getBytes());
        ListPdfActivityMultiChoice list = list();
        tap(list, "a.pdf");
        tap(list, "broken.pdf");
        list.findViewById(R.id.txtMerge).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.inputName)).setText("joined");
        name.findViewById(R.id.dialogButtonOK).performClick();
        follow(list, MergingActivity.class);
        waitFor("the result", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No joined.pdf may be left behind after the failed merge.
        assertFalse(new File(Environment.getExternalStorageDirectory() + Constants.MERGE_FOLDER + "joined.pdf").exists());
    }

    /**
     * Opens the merge list the way a user does: home, then the mergePdf tile.
     */
    private static ListPdfActivityMultiChoice list() throws Exception {
        Activity home = home();
        home.findViewById(R.id.mergePdf).performClick();
        return follow(home, ListPdfActivityMultiChoice.class);
    }

    /** Taps the row of the file (its item_merge area), as the user picks or unpicks it. */
    private static void tap(ListPdfActivityMultiChoice list, String name) {
        row(list, name).findViewById(R.id.item_merge).performClick();
    }

    /**
     * Each row is built afresh from the adapter and matched on the exact text of txtFileName. A
     * name that is not listed fails the test with an AssertionError naming it.
     */
    private static View row(ListPdfActivityMultiChoice list, String name) {
        ListView view = list.findViewById(R.id.listView);
        for (int i = 0; i < view.getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            if (((TextView) row.findViewById(R.id.txtFileName)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}
