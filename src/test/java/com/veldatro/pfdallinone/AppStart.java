package com.veldatro.pfdallinone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldatro.pfdallinone.host.ConversionService;
import com.veldatro.pfdallinone.host.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): runs the app in its host, Robolectric, with the stand-ins of the device and
 * the web, launches the home screen as the launcher does, prints its labels and saves its picture.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ConversionService service = new ConversionService();
        service.start();
        System.setProperty("remoteconfig.url", service.getRemoteConfigUrl());
        try {
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The home class is taken from the launch intent instead of being named, so the test
            // follows whatever the manifest marks as launcher.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> home =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start, resume and visible, so its views
            // are laid out with a real size before they are drawn.
            Activity activity = Robolectric.buildActivity(home, launch).setup().get();

            View root = activity.getWindow().getDecorView();
            StringBuilder labels = new StringBuilder();
            collectLabels(root, labels);
            System.out.println("Home screen of " + home.getSimpleName() + ":\n" + labels);

            // The size comes from the layout that setup did. A width or height of zero would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/home-screen.png");
            // mkdirs creates target when it is absent and just returns false when it already
            // exists.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            service.stop();
            System.clearProperty("remoteconfig.url");
        }
    }

    private static void collectLabels(View view, StringBuilder labels) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) return;
        // Buttons extend TextView, so their captions are collected as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            labels.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectLabels(group.getChildAt(i), labels);
        }
    }
}
