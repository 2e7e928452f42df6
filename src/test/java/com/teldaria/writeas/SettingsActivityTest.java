/*
 * Robolectric tests of the settings screen and of the app's startup load from stored preferences.
 * The private helpers work as a chain. titles reads the screen's top-level preference titles in
 * order. item finds the preference whose title matches a string resource. click performs that
 * preference's click and returns the Intent it started. Each test first gets a built screen from
 * TestScreens.launch, and fragment finds the preference fragment in that activity.
 */
package com.teldaria.writeas;

import static com.teldaria.writeas.TestScreens.fragment;
import static com.teldaria.writeas.TestScreens.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.teldaria.writeas.ui.AppRatingReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Only direct children of the preference screen are searched. A title that is not there makes
     * indexOf give -1, and getPreference then throws instead of returning null.
     */
    private static Preference item(SettingsActivity activity, int title) {
        int index = titles(activity).indexOf(activity.getString(title));
        return fragment(activity).getPreferenceScreen().getPreference(index);
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call sees only what
     * its own click started. A click that starts nothing gives null.
     */
    private static Intent click(SettingsActivity activity, int title) {
        item(activity, title).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Uses getTitle().toString(), so any top-level preference without a title would throw a
     * NullPointerException here.
     */
    private static List<String> titles(SettingsActivity activity) {
        PreferenceScreen screen = fragment(activity).getPreferenceScreen();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            titles.add(screen.getPreference(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void startLoadsStoresAndShowsEveryItem() {
        Application app = RuntimeEnvironment.getApplication();
        // The preferences are stored before onCreate is called again, so the startup load reads
        // them. The id "new" is in both Posts and Drafts, so the draft's content can be checked
        // against that post.
        LocalStore.putPref(app, "Posts", "[{\"id\":\"old\"},{\"id\":\"new\"}]");
        LocalStore.putPref(app, "Drafts", "[{\"id\":\"new\",\"content\":\"edited\"}]");
        LocalStore.putPref(app, "DidAppRatingRemind", true);

        ((WriteAsApp) app).onCreate();

        // The post stored last, "new", is expected at index 0 of getAll. The edit stored under
        // that id must be found by PostEdits.get.
        assertEquals("new", Posts.getAll(app).get(0).getId());
        assertEquals("edited", PostEdits.get("new").getContent());
        assertTrue(AppRatingReminder.alreadyReminded());
        // Section headers such as "Editing", "Data", "Contact" and "App" appear in this flat list
        // next to their items, in display order. Adding, removing or reordering any preference
        // breaks this check.
        assertEquals(Arrays.asList("Editing", "Font", "Capitalize sentences", "Data", "Export posts",
                                   "Import posts", "Contact", "Contact us", "Follow us", "Keybase",
                                   "App", "Version", "Rate this app"),
                     titles(launch()));
    }

    @Test
    public void pickingAFontStoresItAndShowsItsName() {
        SettingsActivity activity = launch();
        ListPreference font = fragment(activity).findPreference("font_face");
        // With nothing chosen yet, the summary is expected to show the name "Serif".
        assertEquals("Serif", font.getSummary());

        font.performClick();
        // Idling lets the click's dialog show before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the third row, at position 2. That entry must store the value "mono" and the name
        // "Monospace". getChildAt(2) needs the dialog list to have laid out at least three rows.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        // Idling again lets the selection reach the preference before its stored value and summary
        // are read.
        ShadowLooper.idleMainLooper();

        assertEquals("mono", LocalStore.getPref(activity, "font_face", ""));
        assertEquals("Monospace", font.getSummary());
    }

    @Test
    public void linksCarryTheirIntents() {
        SettingsActivity activity = launch();

        // The contact item starts a chooser, and the email intent sits inside it as EXTRA_INTENT.
        // The address is read from the scheme-specific part of that intent's data URI.
        Intent chooser = click(activity, R.string.pref_title_contact);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("example_app@example.com", email.getData().getSchemeSpecificPart());
        assertEquals("Example App feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // Each click takes its own intent off the queue, so these checks do not depend on each
        // other's order.
        assertEquals("https://writing.exchange/@example_app",
                     click(activity, R.string.pref_title_twitter).getDataString());
        assertEquals("https://keybase.io/example_app",
                     click(activity, R.string.pref_title_keybase).getDataString());
        assertEquals("https://example.com/example_app/changelog/android",
                     click(activity, R.string.pref_title_version).getDataString());
        // The default rating link is a market: URI built from the package name.
        assertEquals("market://details?id=com.teldaria.writeas",
                     click(activity, R.string.pref_title_rate_app).getDataString());
    }

    @Test
    public void amazonAndChromeOsGetTheirStores() {
        Application app = RuntimeEnvironment.getApplication();
        // The installer must be set before launch, so that the screen built at launch sees it. The
        // same package is given as both the initiating and the installing package.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(
                app.getPackageName(), "com.amazon.venezia", "com.amazon.venezia");
        SettingsActivity amazon = launch();
        assertEquals("amzn://apps/android?p=com.teldaria.writeas",
                     click(amazon, R.string.pref_title_rate_app).getDataString());
        // The installer changes the rating item's summary as well as its link.
        assertEquals(amazon.getString(R.string.pref_summary_rating_reminder_amazon),
                     item(amazon, R.string.pref_title_rate_app).getSummary());

        // The installer is cleared back to null so that the second launch falls back from the
        // first store. Brand and manufacturer are both set before this launch.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, null);
        ShadowBuild.setBrand("chromium");
        ShadowBuild.setManufacturer("chromium");
        SettingsActivity chrome = launch();
        // With this brand, the "Capitalize sentences" item is left out, and the version and rating
        // items point elsewhere.
        assertFalse(titles(chrome).contains("Capitalize sentences"));
        assertEquals("https://example.com/example_app/changelog/chrome",
                     click(chrome, R.string.pref_title_version).getDataString());
        assertEquals("https://chrome.google.com/webstore/detail/example_app",
                     click(chrome, R.string.pref_title_rate_app).getDataString());
    }

    @Test
    public void upArrowDoesNotCrash() {
        // Without a parent in the manifest, NavUtils throws IllegalArgumentException here.
        assertTrue(shadowOf(launch()).clickMenuItem(android.R.id.home));
    }
}
