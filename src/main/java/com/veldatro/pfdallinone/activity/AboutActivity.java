/*
 * Fills the about screen once in onCreate: the label and the version name both come from
 * PackageManager for this app's own package, and the only control is a back arrow that finishes
 * the activity.
 */
package com.veldatro.pfdallinone.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldatro.pfdallinone.R;

/**
 * Shows the app's name and version; the back arrow closes it.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        PackageManager pm = getPackageManager();
        TextView appNameText = findViewById(R.id.txtAboutAppName);
        appNameText.setText(pm.getApplicationLabel(getApplicationInfo()));
        TextView versionText = findViewById(R.id.txtVersion);
        try {
            // getPackageInfo with flags 0 supplies versionName for the format string; if it
            // throws, the stack trace is printed and the text view keeps its layout text.
            versionText.setText(getString(R.string.version, pm.getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageView ic_back = findViewById(R.id.ic_back);
        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
