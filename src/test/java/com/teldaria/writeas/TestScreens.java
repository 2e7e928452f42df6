/*
 * Steps shared by the screen tests. The launch and fragment helpers build SettingsActivity and
 * find its preference fragment. snackbarText reads the global current snackbar. waitFor polls on
 * the main looper with a deadline. findEditText searches a view tree.
 */
package com.teldaria.writeas;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Shared steps of the screen tests.
 */
class TestScreens {

    static SettingsActivity launch() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs work posted during setup, so callers get a preference screen that is already built.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static SettingsActivity.PreferenceFragment fragment(SettingsActivity activity) {
        // Gives null when no fragment is in R.id.settings, and throws ClassCastException when a
        // fragment of another type is there.
        return (SettingsActivity.PreferenceFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * The text of the snackbar showing on this activity, or null.
     */
    static String snackbarText(Activity activity) {
        Snackbar snackbar = SnackbarManager.getCurrentSnackbar();
        // getCurrentSnackbar is global, so a snackbar counts only if its context is this very
        // activity and it is showing.
        boolean shownHere = snackbar != null && snackbar.getContext() == activity && snackbar.isShowing();
        return shownHere ? snackbar.getText().toString() : null;
    }

    /**
     * Idles the main looper, where AsyncTask results and Retrofit callbacks arrive, until done.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 30 seconds of wall-clock time. Passing it throws AssertionError, which
        // fails the test.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            // The short sleep lets background threads post their results before the next idle.
            Thread.sleep(10);
        }
    }

    /**
     * Searches depth-first in child order and returns the view itself if it is an EditText.
     * Otherwise it returns the first EditText found, or null.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
