/*
 * Main menu screen that opens PDFs handed to the app and launches the PDF tools. On creation it
 * binds the views, starts the banner and interstitial ads and wires every tile to onClick. It then
 * either asks for external storage write permission or opens the PDF from the launching intent
 * straight away. onRequestPermissionsResult completes whichever path was waiting, and
 * fetchCallback copies server URLs from Firebase Remote Config into Constants for the conversion
 * screens. Each resume may show an interstitial, at most about once a minute, using a timestamp
 * kept in default SharedPreferences.
 */
package com.veldatro.pfdallinone.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.veldatro.pfdallinone.MyApplication;
import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.utility.AccessStorageApi;
import com.veldatro.pfdallinone.utility.Constants;

import java.io.File;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Tool tiles on the main screen; each one's click is sent to onClick, which maps the view id
     * to a target screen.
     */
    private LinearLayout editPdfLayout, splitPdfLayout, openPdfLayout, compressPdfLayout, mergePdfLayout,
            rotatePdfLayout, unlockPdfLayout, protectPdfLayout, pdfToExcelLayout, pdfToPptLayout, pdfToWordLayout,
            pdfToJpgLayout, excelToPdfLayout, pptToPdfLayout, wordToPdfLayout, jpgToPdfLayout;
    private TextView appNameText;
    private ImageView settingsImage;
    /**
     * menuLayout is the settings drop-down. The settings icon shows and hides it, and taps on
     * mainLayout or the exit entry hide it.
     */
    private LinearLayout menuLayout, mainLayout, aboutLayout, rateLayout, exitLayout;

    /**
     * Only showInterstitialIfDue uses these; they hold the current clock and the last stored show
     * time in milliseconds.
     */
    private long currentTime;
    private long lastShownTime;

    // Banner Ads
    private AdView adView;
    private RelativeLayout adContainer;
    // Interstitial Ads
    public InterstitialAd mInterstitialAd;

    /**
     * Request code for the storage permission request; onRequestPermissionsResult handles only
     * results carrying this code.
     */
    private final int requestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: bindViews must fill the fields before initAds looks up the ad container
        // and before setClickListeners uses the layouts.
        setContentView(R.layout.activity_main);
        bindViews();
        initAds();
        setClickListeners();

        // The incoming PDF is opened only once write permission is held. If the permission is
        // missing, opening waits for onRequestPermissionsResult, which opens it on grant and
        // finishes the activity on denial.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        } else {
            openIntentPdf();
        }
        // Runs on every creation whatever the permission state, so the URLs are refreshed even if
        // the user is still answering the permission prompt.
        fetchCallback(this);
    }

    /**
     * Fetches Remote Config and, on success only, activates the fetched values and copies each URL
     * key into the matching static field of Constants. A failed fetch leaves Constants as it was.
     * The listener is tied to the given activity, so it is dropped if that activity stops.
     */
    public void fetchCallback(Activity ac) {
        MyApplication.mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled();
        // Fetched values younger than 3600 seconds are served from cache instead of being fetched
        // again.
        long cacheExpiration = 3600; // 1 hour in seconds.
        MyApplication.mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(ac, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The values must be activated before getString is called; otherwise getString
                // would return the previously active values.
                if (task.isSuccessful()) {
                    MyApplication.mFirebaseRemoteConfig.activateFetched();

                    Constants.uploadURLpdfToExcel = MyApplication.mFirebaseRemoteConfig.getString("uploadURLpdfToExcel");
                    Constants.getStatusURL = MyApplication.mFirebaseRemoteConfig.getString("getStatusURL");
                    Constants.uploadURL = MyApplication.mFirebaseRemoteConfig.getString("uploadURL");
                    Constants.startURL = MyApplication.mFirebaseRemoteConfig.getString("startURL");
                    Constants.initTaskURL = MyApplication.mFirebaseRemoteConfig.getString("initTaskURL");
                    Constants.baseUrlConvertXtoY = MyApplication.mFirebaseRemoteConfig.getString("baseUrlConvertXtoY");
                    Constants.baseUrlPDFtoExcel = MyApplication.mFirebaseRemoteConfig.getString("baseUrlPDFtoExcel");
                    Log.i("Convert", Constants.baseUrlConvertXtoY);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the one-minute check
        // decides how often an ad appears.
        showInterstitialIfDue();
    }

    /**
     * Acts only for an ACTION_VIEW launch, meaning another app asked to view a file here; a launch
     * from the home screen has no action match and does nothing. It turns the intent's Uri into a
     * file system path and passes it to openPdfViewer as editable.
     */
    private void openIntentPdf() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            // From Android N, content Uris normally replace file Uris, so a content Uri's path is
            // mapped back onto external storage instead of being resolved through
            // AccessStorageApi.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri data = intent.getData();
                // A file scheme Uri already names a real path, so it goes through AccessStorageApi
                // like the pre-N branch.
                if (data.getScheme().equals("file")) {
                    openPdfViewer(AccessStorageApi.getPath(this, intent.getData()), true);

                } else {
                    // Rebuild the path under external storage from the trailing URI segments until a file exists
                    String[] segments = data.getPath().split("/");
                    int lengthArray = segments.length;
                    boolean exit = false;
                    String pathFile = Environment.getExternalStorageDirectory().getAbsolutePath();
                    int i = -1;
                    String filePath = "";
                    // Builds ever longer suffixes of the Uri path, starting from the last segment,
                    // and stops at the first one that exists under external storage. Example: the
                    // path "/external/Download/a.pdf" gives segments "", "external", "Download"
                    // and "a.pdf". The first try checks root + "/a.pdf/" and the second checks
                    // root + "/Download/a.pdf/". The shortest suffix wins, so a file of the same
                    // name at the storage root is taken before a deeper match.
                    while (!exit && i < lengthArray - 1) {
                        i += 1;
                        filePath = segments[lengthArray - 1 - i] + "/" + filePath;
                        String temp = pathFile + "/" + filePath;
                        System.out.println(temp);
                        if (new File(temp).exists()) {
                            // On a match filePath becomes the full absolute path, still ending in
                            // the "/" added during the loop.
                            filePath = temp;
                            exit = true;
                        }
                    }
                    // If no suffix exists nothing is opened and the activity just shows the menu.
                    if (exit) {
                        // Strips the trailing "/" left by the suffix building, so
                        // "root/Download/a.pdf/" becomes "root/Download/a.pdf".
                        filePath = filePath.substring(0, filePath.length() - 1);
                        if (filePath.length() > 0) {
                            openPdfViewer(filePath, true);
                        }
                    }
                }
            } else {
                openPdfViewer(AccessStorageApi.getPath(this, intent.getData()), true);
            }
        }
    }

    private void bindViews() {
        openPdfLayout = findViewById(R.id.openPdf);
        editPdfLayout = findViewById(R.id.editPdf);
        compressPdfLayout = findViewById(R.id.compressPdf);
        splitPdfLayout = findViewById(R.id.splitPdf);
        mergePdfLayout = findViewById(R.id.mergePdf);
        rotatePdfLayout = findViewById(R.id.rotatePdf);
        unlockPdfLayout = findViewById(R.id.unlockPdf);
        protectPdfLayout = findViewById(R.id.protectPdf);
        pdfToExcelLayout = findViewById(R.id.pdfToExcel);
        pdfToPptLayout = findViewById(R.id.pdfToPPT);
        pdfToWordLayout = findViewById(R.id.pdfToWord);
        pdfToJpgLayout = findViewById(R.id.pdfToJPG);
        wordToPdfLayout = findViewById(R.id.wordToPDF);
        excelToPdfLayout = findViewById(R.id.excelToPDF);
        pptToPdfLayout = findViewById(R.id.pptToPDF);
        jpgToPdfLayout = findViewById(R.id.jpgToPDF);
        appNameText = findViewById(R.id.txtAppName);
        settingsImage = findViewById(R.id.imgSettings);
        menuLayout = findViewById(R.id.layout_menu);
        mainLayout = findViewById(R.id.layout_main);
        aboutLayout = findViewById(R.id.layoutAbout);
        rateLayout = findViewById(R.id.layoutRate);
        exitLayout = findViewById(R.id.layoutExit);
    }

    private void initAds() {
        MobileAds.initialize(this, this.getResources().getString(R.string.ads_id));
        // Interstitial ads
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ads_interstitial_id));
        // The same test device builder is used for all three ad requests in this method.
        AdRequest adRequestInterstitial = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        mInterstitialAd.loadAd(adRequestInterstitial);

        // Reloading on close keeps an ad ready for the next time showInterstitialIfDue finds the
        // one-minute gap has passed.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
            }

        });

        // Ads banner
        adContainer = findViewById(R.id.adView);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.ads_banner_id));
        adView.setAdSize(AdSize.SMART_BANNER);
        adContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        adView.loadAd(adRequest);

    }

    /**
     * Shows the interstitial when more than 60000 ms (one minute) have passed since the stored
     * "lastTime". On first run the stored value defaults to 0, so the first resume is always due.
     * The timestamp is saved even when no ad was loaded. Example: a resume 30 seconds after the
     * last stored time does nothing, while one 61 seconds later shows the ad if loaded and stores
     * the new time.
     */
    private void showInterstitialIfDue() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        currentTime = System.currentTimeMillis();
        lastShownTime = pref.getLong("lastTime", 0);
        if (currentTime - lastShownTime > 60000L) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("lastTime", currentTime);
            editor.apply();
        }
    }

    private void setClickListeners() {
        openPdfLayout.setOnClickListener(this);
        editPdfLayout.setOnClickListener(this);
        compressPdfLayout.setOnClickListener(this);
        splitPdfLayout.setOnClickListener(this);
        mergePdfLayout.setOnClickListener(this);
        rotatePdfLayout.setOnClickListener(this);
        unlockPdfLayout.setOnClickListener(this);
        protectPdfLayout.setOnClickListener(this);
        pdfToExcelLayout.setOnClickListener(this);
        pdfToPptLayout.setOnClickListener(this);
        pdfToWordLayout.setOnClickListener(this);
        pdfToJpgLayout.setOnClickListener(this);
        wordToPdfLayout.setOnClickListener(this);
        excelToPdfLayout.setOnClickListener(this);
        jpgToPdfLayout.setOnClickListener(this);
        pptToPdfLayout.setOnClickListener(this);
        settingsImage.setOnClickListener(this);
        // Sets the title text here rather than in bindViews; it has no click handling.
        appNameText.setText(getResources().getString(R.string.app_name));
        menuLayout.setOnClickListener(this);
        mainLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        exitLayout.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Closes this activity and every activity below it in the task with the same affinity,
        // instead of only popping this screen.
        finishAffinity();
    }

    @Override
    public void onClick(View v) {
        // Most tiles reuse this intent to open ListPdfActivity, with an "action" extra naming the
        // operation. Merge and JPG to PDF replace it with their own screens and pass no action.
        Intent intent = new Intent(this, ListPdfActivity.class);
        switch (v.getId()) {
            case R.id.openPdf:
                intent.putExtra("action", "open");
                startActivity(intent);
                break;
            case R.id.editPdf:
                intent.putExtra("action", "edit");
                startActivity(intent);
                break;
            case R.id.compressPdf:
                intent.putExtra("action", "compress");
                startActivity(intent);
                break;

            case R.id.mergePdf:
                intent = new Intent(this, ListPdfActivityMultiChoice.class);
                startActivity(intent);
                break;
            case R.id.splitPdf:
                intent.putExtra("action", "split");
                startActivity(intent);
                break;
            case R.id.rotatePdf:
                intent.putExtra("action", "rotate");
                startActivity(intent);
                break;
            case R.id.unlockPdf:
                intent.putExtra("action", "removePassword");
                startActivity(intent);
                break;
            case R.id.protectPdf:
                intent.putExtra("action", "addPassword");
                startActivity(intent);
                break;
            case R.id.pdfToExcel:
                intent.putExtra("action", "pdfToExcel");
                startActivity(intent);
                break;
            case R.id.pdfToPPT:
                intent.putExtra("action", "pdfToPPT");
                startActivity(intent);
                break;
            case R.id.pdfToWord:
                intent.putExtra("action", "pdfToWord");
                startActivity(intent);
                break;
            case R.id.pdfToJPG:
                intent.putExtra("action", "pdfToJPG");
                startActivity(intent);
                break;
            case R.id.wordToPDF:
                intent.putExtra("action", "wordToPDF");
                startActivity(intent);
                break;
            case R.id.excelToPDF:
                intent.putExtra("action", "excelToPDF");
                startActivity(intent);
                break;

            case R.id.pptToPDF:
                intent.putExtra("action", "pptToPDF");
                startActivity(intent);
                break;

            case R.id.jpgToPDF:
                intent = new Intent(this, PickImageActivity.class);
                startActivity(intent);
                break;

            case R.id.imgSettings:
                // The settings icon toggles the menu, and a tap anywhere on the main layout closes
                // it.
                if (menuLayout.getVisibility() == View.GONE) {
                    menuLayout.setVisibility(View.VISIBLE);
                } else {
                    menuLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.layout_main:
                menuLayout.setVisibility(View.GONE);
                break;
            case R.id.layoutAbout:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.layoutRate:
                // Opens the store listing for this package. If no app can handle the market:
                // scheme, startActivity throws, the exception is swallowed and nothing happens.
                try {
                    Intent intentLike = new Intent(Intent.ACTION_VIEW);
                    intentLike.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intentLike);
                } catch (Exception e) {
                }
                break;
            case R.id.layoutExit:
                // The menu is hidden before the dialog, so it is already closed if the user
                // cancels. Confirming calls finishAffinity, just like the back button.
                menuLayout.setVisibility(View.GONE);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getResources().getString(R.string.confirm_exit_message));
                alertDialog.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishAffinity();
                    }
                });
                alertDialog.setNegativeButton(getResources().getString(R.string.cancel), null).show();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial,
            // so the activity finishes.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openIntentPdf();
            } else {
                finish();
            }
        }
    }


    /**
     * Starts MuPDFActivity on the given path as ACTION_VIEW with fixed display extras. The "edit"
     * extra is written only when openEditable is false, so an editable open relies on the viewer's
     * own default. Before launching it stores "en" under "prefKeyLanguage" in the default
     * preferences.
     */
    private void openPdfViewer(String path, boolean openEditable) {
        Uri uri = Uri.parse(path);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        pref.edit().putString("prefKeyLanguage", "en").apply();

        Intent intent = new Intent(this, MuPDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        if (!openEditable)
            intent.putExtra("edit", false);
        intent.setData(uri);
        intent.putExtra("password", "encrypted PDF password");
        intent.putExtra("linkhighlight", true);
        intent.putExtra("idleenabled", false);
        intent.putExtra("horizontalscrolling", true);
        intent.putExtra("docname", "PDF document name");
        startActivity(intent);
    }


}
