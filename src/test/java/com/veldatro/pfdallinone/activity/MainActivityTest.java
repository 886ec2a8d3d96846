/*
 * Drives MainActivity under Robolectric and checks the home screen's behaviour: the
 * storage-permission request at start, Remote Config filling the static URL fields of Constants,
 * each tile's launch intent, ACTION_VIEW intents carrying a PDF, the settings menu with its rate
 * and exit items, the lastTime stamp for the once-a-minute check, and the About screen. Most tests
 * call device() before home() or view(). The first test shows that without it the activity asks
 * for storage and finishes on denial. resetConstants runs before and after every test because the
 * Constants fields are static and would otherwise carry one test's values into the next.
 */
package com.veldatro.pfdallinone.activity;

import static com.veldatro.pfdallinone.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.host.ConversionService;
import com.veldatro.pfdallinone.utility.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The home screen: start, tiles, PDFs handed in by other apps, the settings menu, About. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * TILES and STARTS are parallel arrays: STARTS[i] must match the launch of TILES[i], and
     * eachTileStartsItsScreen pairs them only by index. A new tile therefore needs a row at the
     * same position in both arrays, with null where its intent carries no action extra.
     */
    private static final int[] TILES = {R.id.openPdf, R.id.editPdf, R.id.compressPdf, R.id.mergePdf,
            R.id.splitPdf, R.id.rotatePdf, R.id.unlockPdf, R.id.protectPdf, R.id.pdfToExcel, R.id.pdfToPPT,
            R.id.pdfToWord, R.id.pdfToJPG, R.id.wordToPDF, R.id.excelToPDF, R.id.pptToPDF, R.id.jpgToPDF};
    /** For each tile: the screen it starts and its "action" extra. */
    private static final String[][] STARTS = {{"ListPdfActivity", "open"}, {"ListPdfActivity", "edit"},
            {"ListPdfActivity", "compress"}, {"ListPdfActivityMultiChoice", null}, {"ListPdfActivity", "split"},
            {"ListPdfActivity", "rotate"}, {"ListPdfActivity", "removePassword"},
            {"ListPdfActivity", "addPassword"}, {"ListPdfActivity", "pdfToExcel"},
            {"ListPdfActivity", "pdfToPPT"}, {"ListPdfActivity", "pdfToWord"}, {"ListPdfActivity", "pdfToJPG"},
            {"ListPdfActivity", "wordToPDF"}, {"ListPdfActivity", "excelToPDF"},
            {"ListPdfActivity", "pptToPDF"}, {"PickImageActivity", null}};

    @Before
    @After
    public void resetConstants() {
        // Without this property, home() runs with no Remote Config address unless a test sets one,
        // as startFillsConstantsFromRemoteConfig does. All seven fields go back to the empty
        // string that startWithoutRemoteConfigLeavesConstantsEmpty expects.
        System.clearProperty("remoteconfig.url");
        Constants.uploadURLpdfToExcel = Constants.getStatusURL = Constants.uploadURL = Constants.startURL =
                Constants.initTaskURL = Constants.baseUrlConvertXtoY = Constants.baseUrlPDFtoExcel = "";
    }

    @Test
    public void startAsksForStorageAndClosesOnDenial() throws Exception {
        // Without device() first, the start requests WRITE_EXTERNAL_STORAGE. Answering request
        // code 1 with a denial must finish the activity.
        Activity asking = home();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        asking.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(asking.isFinishing());
        shadowOf(asking).getNextStartedActivity(); // the system's prompt

        // After device(), a second start shows every tile, requests no permission, launches
        // nothing and stays open.
        device();
        Activity home = home();
        for (int tile : TILES) assertTrue(home.findViewById(tile).isShown());
        assertNull(shadowOf(home).getLastRequestedPermission());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void startFillsConstantsFromRemoteConfig() throws Exception {
        ConversionService service = new ConversionService();
        service.start();
        try {
            // The property must be set before home() starts the activity. The two base URLs are
            // expected to carry the service's own loopback port, while the other five fields are
            // fixed path fragments.
            System.setProperty("remoteconfig.url", service.getRemoteConfigUrl());
            device();
            home();
            // The fields are read only after checkFirebaseSuccessful reports true, since the fetch
            // need not be finished when home() returns.
            waitFor("remote config", Constants::checkFirebaseSuccessful);
            assertEquals(service.getBaseUrl() + "excel/", Constants.baseUrlPDFtoExcel);
            assertEquals("upload", Constants.uploadURLpdfToExcel);
            assertEquals("status?jobId=", Constants.getStatusURL);
            assertEquals(service.getBaseUrl() + "convert/", Constants.baseUrlConvertXtoY);
            assertEquals("init?type=", Constants.initTaskURL);
            assertEquals("upload?task=", Constants.uploadURL);
            assertEquals("start?task=", Constants.startURL);
        } finally {
            // Stopping in finally frees the port and the service's threads even when an assert
            // fails.
            service.stop();
        }
    }

    @Test
    public void startWithoutRemoteConfigLeavesConstantsEmpty() throws Exception {
        device();
        Activity home = home();
        // Idling the main looper lets queued work run before the checks. With no address set, the
        // flag stays false and the fields keep the empty strings from resetConstants.
        ShadowLooper.idleMainLooper();
        assertFalse(Constants.checkFirebaseSuccessful());
        assertEquals("", Constants.baseUrlPDFtoExcel);
        assertFalse(home.isFinishing());
    }

    @Test
    public void eachTileStartsItsScreen() throws Exception {
        device();
        Activity home = home();
        for (int i = 0; i < TILES.length; i++) {
            // Each click is checked before the next one. getNextStartedActivity takes the intent
            // off the queue, so call i sees only the launch made by TILES[i]. The expected class
            // is this test's package plus the simple name from STARTS.
            home.findViewById(TILES[i]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(getClass().getPackage().getName() + "." + STARTS[i][0], next.getComponent().getClassName());
            assertEquals(STARTS[i][1], next.getStringExtra("action"));
        }
    }

    @Test
    public void viewIntentOpensThePdfInTheViewer() throws Exception {
        // The path under Docs/ matters. The content URI ending in /external/Docs/a.pdf below must
        // open this same file, while none.pdf, which is never written, must start nothing.
        File pdf = pdf("Docs/a.pdf", "one");
        Activity waiting = view(Uri.fromFile(pdf));
        // Without device(), the first started intent is the permission request. Only after a grant
        // on request code 1 does the next intent carry the file's path.
        assertTrue(shadowOf(waiting).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        waiting.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(pdf.getPath(), shadowOf(waiting).getNextStartedActivity().getData().getPath());

        device();
        Activity home = view(Uri.fromFile(pdf));
        assertEquals(pdf.getPath(), follow(home, MuPDFActivity.class).getIntent().getData().getPath());
        home = view(Uri.parse("content://some.provider/external/Docs/a.pdf"));
        assertEquals(pdf.getPath(), follow(home, MuPDFActivity.class).getIntent().getData().getPath());
        home = view(Uri.parse("content://some.provider/external/Docs/none.pdf"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void settingsMenuTogglesRatesAndExits() throws Exception {
        device();
        Activity home = home();
        View menu = home.findViewById(R.id.layout_menu);
        View settings = home.findViewById(R.id.imgSettings);
        // Clicking imgSettings toggles layout_menu between VISIBLE and GONE. A click on
        // layout_main while the menu is open must also hide it.
        settings.performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        settings.performClick();
        assertEquals(View.GONE, menu.getVisibility());
        settings.performClick();
        home.findViewById(R.id.layout_main).performClick();
        assertEquals(View.GONE, menu.getVisibility());

        home.findViewById(R.id.layoutRate).performClick();
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.veldatro.pfdallinone", rate.getDataString());

        // askExit clicks layoutExit each time, so two separate dialogs are checked. The negative
        // button only dismisses its dialog, and the positive one finishes home. idleMainLooper
        // lets the dismissal and the finish run before the asserts.
        AlertDialog exit = askExit(home);
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
        askExit(home).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());

        // A fresh home finishes on a back press at once, with no exit dialog.
        Activity again = home();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void interstitialCheckRunsAtMostOnceAMinute() throws Exception {
        device();
        // setup() takes the activity through create, start and resume. The stamp written then must
        // lie within 10 s of the test clock. An immediate pause and resume must leave it
        // unchanged. Once the stamp is moved back 61 s, past the one-minute gap, another resume
        // must write a time no earlier than the first.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(controller.get());
        long first = pref.getLong("lastTime", 0);
        assertEquals(System.currentTimeMillis(), first, 10_000);
        controller.pause().resume();
        assertEquals(first, pref.getLong("lastTime", 0));
        pref.edit().putLong("lastTime", first - 61_000).apply();
        controller.pause().resume();
        assertTrue(pref.getLong("lastTime", 0) >= first);
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        device();
        Activity home = home();
        home.findViewById(R.id.layoutAbout).performClick();
        AboutActivity about = follow(home, AboutActivity.class);
        assertEquals("PDF All in One", text(about, R.id.txtAboutAppName));
        assertEquals("Version 1.0", text(about, R.id.txtVersion));
        about.findViewById(R.id.ic_back).performClick();
        assertTrue(about.isFinishing());
    }

    /**
     * The explicit component sends the VIEW intent straight to MainActivity.
     */
    private static Activity view(Uri uri) throws Exception {
        return start(new Intent(Intent.ACTION_VIEW, uri).setClassName("com.veldatro.pfdallinone",
                MainActivity.class.getName()));
    }

    /**
     * Each call opens a new dialog and returns the latest one after checking its title. The title
     * is looked up by the appcompat alertTitle id because this AlertDialog is the support-library
     * class.
     */
    private static AlertDialog askExit(Activity home) {
        home.findViewById(R.id.layoutExit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to exit?", text(dialog.getWindow().getDecorView(),
                android.support.v7.appcompat.R.id.alertTitle));
        return dialog;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
