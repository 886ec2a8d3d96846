package com.veldatro.pfdallinone.activity;

import static com.veldatro.pfdallinone.TestSupport.follow;
import static com.veldatro.pfdallinone.TestSupport.pdf;
import static com.veldatro.pfdallinone.TestSupport.storageFile;
import static com.veldatro.pfdallinone.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.TestSupport;
import com.veldatro.pfdallinone.host.ConversionService;
import com.veldatro.pfdallinone.utility.Constants;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/** The online conversions, with the conversion service stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

    private ConversionService service;

    /**
     * Constants are cleared before the service starts, so they are filled by this test's first
     * fetch and not by a value left from an earlier test.
     */
    @Before
    public void startService() throws Exception {
        clearConstants();
        service = new ConversionService();
        service.start();
        // The property is set before device() and before any activity starts, so the first Remote
        // Config fetch already targets this service.
        System.setProperty("remoteconfig.url", service.getRemoteConfigUrl());
        TestSupport.device();
    }

    @After
    public void stopService() {
        // service is null when a test has already stopped it itself.
        if (service != null) service.stop();
        System.clearProperty("remoteconfig.url");
        // Clearing again keeps the addresses of this now-stopped service out of the static
        // Constants seen by the next test.
        clearConstants();
    }

    @Test
    public void pdfToExcelSavesTheTableRowByRow() throws Exception {
        // Two pages: the first has two lines whose columns are split by two spaces, and the second
        // has one line, so three rows are expected.
        File pdf = pdf("Docs/table.pdf", "Fruit  Count\nApple  3", "Pear  12");
        Activity home = home();
        clearConstants(); // not fetched yet: PDFToExcelActivity fetches Remote Config itself
        File xlsx = converted(open(home, R.id.pdfToExcel, pdf, PDFToExcelActivity.class),
                "PDF To Excel", "table.xlsx");
        List<String> rows = new ArrayList<>();
        // getStringCellValue throws on a numeric cell, so this also requires that counts such as 3
        // and 12 are stored as text.
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(xlsx))) {
            book.getSheetAt(0).forEach(row -> {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(cell.getStringCellValue()));
                rows.add(String.join("|", cells));
            });
        }
        // Each row's cells are joined with "|", so "Apple|3" means two cells, "Apple" and "3".
        assertEquals(asList("Fruit|Count", "Apple|3", "Pear|12"), rows);
    }

    @Test
    public void convertTilesSaveTheConvertedFiles() throws Exception {
        // One home activity serves all the tiles below. Each open() call starts a fresh list and
        // converter from it.
        Activity home = home();
        File word = converted(open(home, R.id.pdfToWord, pdf("Docs/story.pdf", "Once upon", "The end"),
                ConvertActivity.class), "PDF To Word", "story.docx");
        try (XWPFDocument docx = new XWPFDocument(new FileInputStream(word))) {
            assertEquals(asList("Once upon", "The end"),
                    docx.getParagraphs().stream().map(XWPFParagraph::getText).collect(toList()));
        }
        File ppt = converted(open(home, R.id.pdfToPPT, pdf("Docs/talk.pdf", "One", "Two", "Three"),
                ConvertActivity.class), "PDF To PowerPoint", "talk.pptx");
        try (XMLSlideShow show = new XMLSlideShow(new FileInputStream(ppt))) {
            assertEquals(3, show.getSlides().size());
        }
        // PDF To JPG gives a single zip holding one .jpg entry per page, two here.
        File zip = converted(open(home, R.id.pdfToJPG, pdf("Docs/album.pdf", "Front", "Back"),
                ConvertActivity.class), "PDF To JPG", "album.zip");
        int jpgs = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // jpgs counts entries. ImageIO.read(in) reads the current entry's bytes and gives null
            // when they are not a readable image.
            for (ZipEntry e; (e = in.getNextEntry()) != null; jpgs++) {
                assertTrue(e.getName().endsWith(".jpg") && ImageIO.read(in) != null);
            }
        }
        assertEquals(2, jpgs);

        // Inputs for the reverse conversions are written with POI under external storage, so
        // ListPdfActivity can list them.
        File docxIn = storageFile("Docs/letter.docx");
        try (XWPFDocument docx = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docxIn)) {
            docx.createParagraph().createRun().setText("Dear reader");
            docx.write(out);
        }
        assertTrue(text(converted(open(home, R.id.wordToPDF, docxIn, ConvertActivity.class),
                "Word To PDF", "letter.pdf")).contains("Dear reader"));
        File xlsxIn = storageFile("Docs/sums.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsxIn)) {
            org.apache.poi.ss.usermodel.Row row = book.createSheet().createRow(0);
            row.createCell(0).setCellValue("Total");
            row.createCell(1).setCellValue("42");
            book.write(out);
        }
        assertTrue(text(converted(open(home, R.id.excelToPDF, xlsxIn, ConvertActivity.class),
                "Excel To PDF", "sums.pdf")).contains("Total"));
        File pptxIn = storageFile("Docs/deck.pptx");
        try (XMLSlideShow show = new XMLSlideShow(); FileOutputStream out = new FileOutputStream(pptxIn)) {
            show.createSlide();
            show.createSlide();
            show.write(out);
        }
        // The two slides are empty, so the page count is checked instead of text.
        File deck = converted(open(home, R.id.pptToPDF, pptxIn, ConvertActivity.class),
                "PowerPoint To PDF", "deck.pdf");
        try (PDDocument doc = Loader.loadPDF(deck)) {
            assertEquals(2, doc.getNumberOfPages());
        }
    }

    @Test
    public void jpgToPdfPicksAnImageAndConvertsIt() throws Exception {
        File jpg = storageFile("DCIM/photo.jpg");
        // A black 40x30 image is enough, since only the resulting page count is checked.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        Activity home = home();
        clearConstants(); // not fetched yet: ConvertActivity fetches Remote Config itself
        home.findViewById(R.id.jpgToPDF).performClick();
        PickImageActivity picker = follow(home, PickImageActivity.class);

        picker.findViewById(R.id.txtSelectImage).performClick();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A cancelled pick must make the picker start the same ACTION_PICK intent again, which is
        // checked by equality. Nothing else may be started, which the null peek confirms.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(pick, shadowOf(picker).getNextStartedActivity());
        assertNull(shadowOf(picker).peekNextStartedActivity());
        // A file URI stands in for the gallery's answer. The converter must receive its plain path
        // under fileInputPath.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        ConvertActivity convert = follow(picker, ConvertActivity.class);
        assertEquals(jpg.getPath(), convert.getIntent().getStringExtra("fileInputPath"));
        try (PDDocument doc = Loader.loadPDF(converted(convert, "JPG To PDF", "photo.pdf"))) {
            assertEquals(1, doc.getNumberOfPages());
        }
    }

    @Test
    public void withoutNetworkTheConvertersSaySoAndGoHome() throws Exception {
        File pdf = pdf("Docs/a.pdf", "A");
        Activity home = home();
        String noInternet = home.getString(R.string.no_internet);
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the first offline case. The DISCONNECTED NetworkInfo below is
        // the second, which Utility.isNetworkConnected also reports as offline because isConnected
        // is false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(noInternet, ok(open(home, R.id.pdfToExcel, pdf, PDFToExcelActivity.class)));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        assertEquals(noInternet, ok(open(home, R.id.pdfToWord, pdf, ConvertActivity.class)));
    }

    @Test
    public void withTheServiceStoppedEachStepShowsItsError() throws Exception {
        File pdf = pdf("Docs/a.pdf", "A", "B");
        Activity home = home();
        String error = home.getString(R.string.error_occurred);

        // The service goes away between the conversion and the download.
        Activity convert = open(home, R.id.pdfToWord, pdf, ConvertActivity.class);
        // This waits until ConvertActivity has started DownloadActivity, then stops the service
        // before that screen is created, so only the download step fails.
        waitFor("the download", () -> shadowOf(convert).peekNextStartedActivity() != null);
        service.stop();
        // Nulled so that stopService does not stop it a second time.
        service = null;
        assertEquals(error, ok(follow(convert, DownloadActivity.class)));
        // A failed download must not leave a partial output file behind.
        assertFalse(saved("a.docx").exists());

        // The addresses are known but nothing answers.
        assertEquals(error, ok(open(home, R.id.pdfToExcel, pdf, PDFToExcelActivity.class)));
        assertEquals(error, ok(open(home, R.id.pdfToWord, pdf, ConvertActivity.class)));

        // Remote Config cannot be fetched.
        clearConstants();
        String noInternet = home.getString(R.string.no_internet);
        assertEquals(noInternet, ok(open(home, R.id.pdfToExcel, pdf, PDFToExcelActivity.class)));
        assertEquals(noInternet, ok(open(home, R.id.pdfToJPG, pdf, ConvertActivity.class)));
    }

    private static void clearConstants() {
        // The chained assignment sets all seven URL fields to "".
        Constants.uploadURLpdfToExcel = Constants.getStatusURL = Constants.uploadURL = Constants.startURL =
                Constants.initTaskURL = Constants.baseUrlConvertXtoY = Constants.baseUrlPDFtoExcel = "";
    }

    /** The home screen once its own Remote Config fetch has filled Constants. */
    private static Activity home() throws Exception {
        Activity home = TestSupport.home();
        // Polls Constants.checkFirebaseSuccessful while driving the main looper, for up to 60 s.
        waitFor("Remote Config", Constants::checkFirebaseSuccessful);
        return home;
    }

    /** Clicks the tile, then the file's row in the list, and follows to the converter. */
    private static <T extends Activity> T open(Activity home, int tile, File file, Class<T> type) throws Exception {
        home.findViewById(tile).performClick();
        ListPdfActivity list = follow(home, ListPdfActivity.class);
        ListView view = list.findViewById(R.id.listView);
        // List rows are cursor rows, and a file is matched by its _data column, which holds the
        // absolute path.
        for (int i = 0; i < view.getCount(); i++) {
            Cursor row = (Cursor) view.getItemAtPosition(i);
            if (file.getAbsolutePath().equals(row.getString(row.getColumnIndex("_data")))) {
                // A fresh row view from the adapter is passed, so the click works whether or not
                // the row is laid out.
                view.performItemClick(view.getAdapter().getView(i, null, view), i, view.getItemIdAtPosition(i));
                return follow(list, type);
            }
        }
        throw new AssertionError(file + " is not listed");
    }

    /** Follows the converter to DownloadActivity and checks its screen, scan and dialog. */
    private static File converted(Activity converter, String title, String name) throws Exception {
        // A conversion ends either by starting DownloadActivity or by showing an error dialog. In
        // the dialog case, follow below fails with "no activity was started".
        waitFor("the conversion", () -> shadowOf(converter).peekNextStartedActivity() != null || dialog() != null);
        DownloadActivity download = follow(converter, DownloadActivity.class);
        assertEquals(title, ((TextView) download.findViewById(R.id.txtTitle)).getText().toString());
        File file = saved(name);
        // The download's dialog must name the saved path, and its OK button must lead home.
        assertEquals("File name: " + file, ok(download));
        // The saved path must also have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        return file;
    }

    private static File saved(String name) {
        // The path is joined as text, not with File(parent, child), so it is exactly the storage
        // root plus APP_FOLDER plus name.
        return new File(Environment.getExternalStorageDirectory() + Constants.APP_FOLDER + name);
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog can still be the latest one, so only a dialog that is showing is
        // returned.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for the activity's dialog, presses OK, checks that it goes home; gives the message. */
    private static String ok(Activity activity) throws Exception {
        waitFor("a dialog", () -> dialog() != null);
        AlertDialog dialog = dialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread, so the start of MainActivity is
        // recorded before it is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return message;
    }

    private static String text(File pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // Gives the text of all pages in one string, for contains checks.
            return new PDFTextStripper().getText(doc);
        }
    }
}
