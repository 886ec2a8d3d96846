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
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.veldatro.pfdallinone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The single-file tools of the file list, entered from the home screen's tiles. */
@RunWith(RobolectricTestRunner.class)
public class ListPdfActivityTest {

    /**
     * A time in milliseconds. The tests only rely on it falling in 2020 and being older than files
     * written now.
     */
    private static final long JUNE_2020 = 1592222400000L;

    @Before
    public void setUp() {
        device();
    }

    @Test
    public void eachListShowsOnlyItsOwnFilesNewestFirst() throws Exception {
        // old.pdf gets the 2020 time while new.pdf keeps the current one, so newest first puts
        // new.pdf ahead. new.pdf sits in a subfolder, so nested files must be listed too.
        pdf("old.pdf", "x").setLastModified(JUNE_2020);
        pdf("docs/new.pdf", "y");
        // a.docx is 2048 bytes, and 2048 / 1024 = 2.0 gives "2.0 KB". It is one second newer than
        // b.doc, so it comes first.
        file("a.docx", 2048, JUNE_2020 + 1000);
        file("b.doc", 10, JUNE_2020);
        file("c.xlsx", 10, JUNE_2020);
        file("d.pptx", 10, JUNE_2020);
        // e.txt and f.jpg match none of the tiles checked here, so they must appear in none of
        // these lists.
        file("e.txt", 10, JUNE_2020);
        file("f.jpg", 10, JUNE_2020);
        assertEquals(Arrays.asList("new.pdf", "old.pdf"), names(list(R.id.openPdf)));
        ListPdfActivity word = list(R.id.wordToPDF);
        assertEquals(Arrays.asList("a.docx", "b.doc"), names(word));
        String subtitle = row(word, 0, R.id.txtDate);
        // The subtitle is passed as the failure message, so a mismatch shows what was actually
        // rendered.
        assertTrue(subtitle, subtitle.startsWith("2.0 KB") && subtitle.contains("2020"));
        assertEquals(Arrays.asList("c.xlsx"), names(list(R.id.excelToPDF)));
        assertEquals(Arrays.asList("d.pptx"), names(list(R.id.pptToPDF)));
    }

    @Test
    public void openAndEditReachTheViewerWithThePath() throws Exception {
        File file = pdf("a.pdf", "one", "two");
        Intent open = viewerIntent(R.id.openPdf, file);
        assertEquals(file.getPath(), open.getData().getPath());
        // The default of true makes the check depend on the stored value being false rather than
        // on a missing extra.
        assertTrue(open.hasExtra("edit") && !open.getBooleanExtra("edit", true));
        Intent edit = viewerIntent(R.id.editPdf, file);
        assertEquals(file.getPath(), edit.getData().getPath());
        // Edit reaches the same viewer and is told apart only by the missing extra.
        assertFalse(edit.hasExtra("edit"));
    }

    @Test
    public void compressAt90ThenAtTheShown40GivesSmallerFiles() throws Exception {
        File file = imagePdf("photo.pdf");
        File out = new File(file.getParent(), "photo-compressed.pdf");
        ListPdfActivity list = list(R.id.compressPdf);
        long[] sizes = new long[2];
        int[] rates = {90, 40};
        for (int i = 0; i < 2; i++) {
            // The same list is reused. Each pick opens a new compress dialog, and only the first
            // pass moves the seek bar.
            pick(list, file);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (i == 0) {
                ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(rates[i]);
            }
            assertEquals(rates[i] + "%", ((TextView) dialog.findViewById(R.id.txtCompressRate)).getText().toString());
            dialog.findViewById(R.id.txtCompress).performClick();
            AlertDialog result = result();
            // Both runs write the same photo-compressed.pdf, so its length is taken before the
            // second run overwrites it.
            sizes[i] = out.length();
            String message = shadowOf(result).getMessage().toString();
            // kb uses the same one-decimal KB format as the message, so the original and
            // compressed sizes can be matched exactly.
            assertTrue(message, message.contains(out.getPath()) && message.contains("Original size: " + kb(file))
                    && message.contains("Compressed size: " + kb(out)));
            // Compression must keep the page's text readable.
            assertEquals("photo", text(out, 1));
        }
        // The rate is how much to compress: 90 must give a smaller file than 40, and 40 must still
        // be smaller than the original.
        assertTrue(Arrays.toString(sizes), sizes[1] < file.length() && sizes[0] < sizes[1]);
    }

    @Test
    public void splitGivesOneFileAPage() throws Exception {
        File file = pdf("books/book.pdf", "first", "second", "third");
        pick(list(R.id.splitPdf), file);
        // The split asks for confirmation first, and positive() accepts it.
        positive();
        assertEquals("Done", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        String[] texts = {"first", "second", "third"};
        for (int page = 1; page <= 3; page++) {
            // Each part is named from the base name plus the 1-based page number, such as
            // book2.pdf, in the source's folder.
            File part = new File(file.getParent(), "book" + page + ".pdf");
            assertEquals(1, new PdfReader(part.getPath()).getNumberOfPages());
            assertEquals(texts[page - 1], text(part, 1));
        }
        // An upper-case .PDF must still be cut off. The parts are LOUD1.pdf and LOUD2.pdf, and the
        // source keeps its two pages.
        File upper = pdf("books/LOUD.PDF", "first", "second");
        pick(list(R.id.splitPdf), upper);
        positive();
        assertEquals(2, new PdfReader(upper.getPath()).getNumberOfPages());
        assertEquals("second", text(new File(upper.getParent(), "LOUD2.pdf"), 1));
    }

    @Test
    public void protectThenUnlockRoundTripsAndAWrongPasswordIsRefused() throws Exception {
        File file = pdf("plain.pdf", "one", "two");
        pick(list(R.id.protectPdf), file);
        password("secret");
        assertEquals("Finish", shadowOf(result()).getTitle().toString());
        // The output is the base name plus "-protected.pdf", in the source's folder.
        File locked = new File(file.getParent(), "plain-protected.pdf");
        try {
            // Opening without a password must throw BadPasswordException. Reaching fail means the
            // file was written without encryption.
            new PdfReader(locked.getPath());
            fail("opened without a password");
        } catch (BadPasswordException expected) {
        }
        // The chosen password opens the file, and page 2 still reads "two".
        assertEquals("two", text(new PdfReader(locked.getPath(), "secret".getBytes()), 2));

        ListPdfActivity unlock = list(R.id.unlockPdf);
        // Unlocking appends "-unlocked" to the name, which here already carries the "-protected"
        // suffix.
        File unlocked = new File(file.getParent(), "plain-protected-unlocked.pdf");
        pick(unlock, locked);
        password("wrong");
        assertEquals("Wrong password", shadowOf(result()).getMessage().toString());
        // A wrong password must leave no output file.
        assertFalse(unlocked.exists());
        pick(unlock, locked);
        password("secret");
        assertEquals("Finish", shadowOf(result()).getTitle().toString());
        PdfReader reader = new PdfReader(unlocked.getPath());
        assertFalse(reader.isEncrypted());
        assertEquals("two", text(reader, 2));
    }

    @Test
    public void aLockedPdfMustBeUnlockedFirstAndThePasswordToolsSaySo() throws Exception {
        File plain = pdf("plain.pdf", "one");
        File locked = lockedPdf("locked.pdf", "pw");
        pick(list(R.id.unlockPdf), plain);
        assertEquals("This PDF has no password", latestMessage());
        pick(list(R.id.protectPdf), locked);
        assertEquals("This PDF was encrypted", latestMessage());
        assertFalse(new File(locked.getParent(), "locked-protected.pdf").exists());
        // Every tool other than protect and unlock must refuse the locked file before starting any
        // screen.
        for (int tile : new int[]{R.id.openPdf, R.id.editPdf, R.id.compressPdf, R.id.splitPdf, R.id.rotatePdf}) {
            ListPdfActivity list = list(tile);
            pick(list, locked);
            assertEquals("Please unlock PDF first", latestMessage());
            // A null means neither the viewer nor RotateActivity was launched.
            assertNull(shadowOf(list).getNextStartedActivity());
        }
        // Accepting the last refusal must lead to the unlock password prompt for the same file, so
        // entering pw there unlocks it.
        positive();
        password("pw");
        assertEquals("Finish", shadowOf(result()).getTitle().toString());
        assertFalse(new PdfReader(new File(locked.getParent(), "locked-unlocked.pdf").getPath()).isEncrypted());
    }

    @Test
    public void aBrokenPdfGivesAnErrorAndNoFile() throws Exception {
        File broken = storageFile("broken.pdf");
        // Plain text under a .pdf name, which the list shows by its name like any PDF.
        Files.write(broken.toPath(), "not a PDF".getBytes());
        pick(list(R.id.compressPdf), broken);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtCompress).performClick();
        assertEquals("Error", shadowOf(result()).getTitle().toString());
        pick(list(R.id.protectPdf), broken);
        password("secret");
        assertEquals("Error", shadowOf(result()).getTitle().toString());
        // The folder must hold only the broken input, so neither tool leaves a partial output
        // behind.
        assertEquals(Arrays.asList("broken.pdf"), Arrays.asList(broken.getParentFile().list()));
    }

    @Test
    public void rotateBy270Then90SetsRotateOnEveryPage() throws Exception {
        File file = pdf("turn.pdf", "one", "two");
        // Rotating by 270 and then rotating that output by 90 must wrap the pages' Rotate value
        // around: 270 + 90 = 360, which is stored as 0.
        File once = rotate(file, R.id.rotate270);
        File twice = rotate(once, R.id.rotate90);
        assertEquals("turn-rotated.pdf", once.getName());
        for (int page = 1; page <= 2; page++) {
            assertEquals(270, new PdfReader(once.getPath()).getPageN(page).getAsNumber(PdfName.ROTATE).intValue());
            assertEquals(0, new PdfReader(twice.getPath()).getPageN(page).getAsNumber(PdfName.ROTATE).intValue());
        }
        File upper = pdf("LOUD.PDF", "one");
        File rotated = rotate(upper, R.id.rotate180);
        // The upper-case extension is stripped the same way, and the output ends in
        // "-rotated.pdf".
        assertEquals("LOUD-rotated.pdf", rotated.getName());
        // The source's page has no Rotate entry, so getAsNumber gives null. The tool must leave
        // the source unchanged.
        assertNull(new PdfReader(upper.getPath()).getPageN(1).getAsNumber(PdfName.ROTATE));
        assertEquals(180, new PdfReader(rotated.getPath()).getPageN(1).getAsNumber(PdfName.ROTATE).intValue());
    }

    private static File rotate(File file, int option) throws Exception {
        ListPdfActivity list = list(R.id.rotatePdf);
        pick(list, file);
        RotateActivity rotate = follow(list, RotateActivity.class);
        ((RadioGroup) rotate.findViewById(R.id.radioGroup)).check(option);
        rotate.findViewById(R.id.txtRotate).performClick();
        assertEquals("Finish!", shadowOf(result()).getMessage().toString());
        // The expected name is the part before the last dot plus "-rotated.pdf", so turn.pdf gives
        // turn-rotated.pdf.
        return new File(file.getParent(), file.getName().substring(0, file.getName().lastIndexOf('.')) + "-rotated.pdf");
    }

    private static Intent viewerIntent(int tile, File file) throws Exception {
        ListPdfActivity list = list(tile);
        pick(list, file);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Both open and edit launch MuPDFActivity, and only the extras tell them apart.
        assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ListPdfActivity list(int tile) throws Exception {
        // Each call starts a new home activity and list, so the list is built afresh and includes
        // files written since the last call.
        Activity home = home();
        home.findViewById(tile).performClick();
        return follow(home, ListPdfActivity.class);
    }

    private static String row(ListPdfActivity list, int position, int field) {
        ListView view = list.findViewById(R.id.listView);
        // A fresh row view from the adapter is read, which also works for rows that are not laid
        // out.
        return ((TextView) view.getAdapter().getView(position, null, view).findViewById(field)).getText().toString();
    }

    private static List<String> names(ListPdfActivity list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ((ListView) list.findViewById(R.id.listView)).getCount(); i++) {
            names.add(row(list, i, R.id.txtFileName));
        }
        return names;
    }

    private static void pick(ListPdfActivity list, File file) {
        ListView view = list.findViewById(R.id.listView);
        // Rows are matched by display name, so when two folders hold the same name, the first one
        // listed is picked.
        int position = names(list).indexOf(file.getName());
        assertTrue(file + " is not listed", position >= 0);
        view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getItemIdAtPosition(position));
    }

    private static void password(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_text)).setText(password);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
    }

    /** The dialog the background task shows when it ends. */
    private static AlertDialog result() throws InterruptedException {
        // ProgressDialog is an AlertDialog subclass, so the wait ends once any other alert dialog
        // is the latest. It also ends at once when no dialog exists, since null is not an
        // instance.
        waitFor("the result dialog", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main thread before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String kb(File file) {
        // Matches the KB case of Utils.buildTextFileSize. Locale.US keeps a dot as the decimal
        // point.
        return String.format(java.util.Locale.US, "%.1f KB", file.length() / 1024f);
    }

    private static String text(File file, int page) throws Exception {
        return text(new PdfReader(file.getPath()), page);
    }

    private static String text(PdfReader reader, int page) throws Exception {
        // trim drops the line breaks the extractor puts around the page text.
        return new PdfTextExtractor(reader).getTextFromPage(page).trim();
    }

    private static void file(String name, int size, long modified) throws Exception {
        File file = storageFile(name);
        // The content is zero bytes of the given size, and only the name, size and time matter.
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(modified);
    }

    /** A page of text and a noisy photo, stored as a JPEG of the best quality. */
    private static File imagePdf(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 300; x++) {
            // Red follows x and blue follows y. The seeded random green noise keeps JPEG from
            // shrinking the image much and gives the same image on every run.
            for (int y = 0; y < 300; y++) bitmap.setPixel(x, y, 0xff000000 | x * 255 / 300 << 16 | random.nextInt(64) << 8 | y);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100 leaves room for the compress tool to make the file smaller.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        File file = storageFile(name);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new com.lowagie.text.Paragraph("photo"));
        // The image follows the paragraph, so page 1's text is "photo".
        document.add(Image.getInstance(jpeg.toByteArray()));
        document.close();
        return file;
    }

    private static File lockedPdf(String name, String password) throws Exception {
        File plain = pdf("tmp/" + name, "secret page");
        File file = storageFile(name);
        PdfStamper stamper = new PdfStamper(new PdfReader(plain.getPath()), new FileOutputStream(file));
        // One password serves as both user and owner password, with AES 128-bit encryption and
        // printing allowed.
        stamper.setEncryption(password.getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        stamper.close();
        // The plain copy has the same name, locked.pdf, and pick matches rows by name, so it is
        // deleted to leave only the encrypted file.
        plain.delete();
        return file;
    }
}
