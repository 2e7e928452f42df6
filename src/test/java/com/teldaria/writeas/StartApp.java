/*
 * Runs as a test so it can start the app inside Robolectric without naming an activity class. The
 * launcher comes from the package manager's launch intent and is built through the full setup
 * lifecycle. It then has to host the settings fragment at R.id.settings, or the cast or the
 * fragment lookup fails.
 */
package com.teldaria.writeas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The README's start command: the host's part, run by name. Launches the launcher activity that
 * the manifest declares, prints the settings screen's items and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and then getComponent
        // throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the decor view is attached
        // and measured.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work still queued on the main looper, so the preference screen is built before it
        // is read.
        ShadowLooper.idleMainLooper();

        System.out.println("Started " + launcher.getName());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((AppCompatActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.settings);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference item = screen.getPreference(i);
            // Each line is the title, plus " | " and the summary only when the summary is not
            // null.
            System.out.println("  " + item.getTitle() + (item.getSummary() == null ? "" : " | " + item.getSummary()));
        }

        View window = activity.getWindow().getDecorView();
        // The size is taken from the decor view after layout. A width or height of zero would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // draw gives real pixels here because of the NATIVE graphics mode on the class.
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the file throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // The quality value 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
