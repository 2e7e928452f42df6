/*
 * Checks the rating reminder on a launched settings screen. It stays hidden below three stored
 * posts and shows its snackbar only once. Its action starts a market link, or falls back to a
 * store web page when only a browser answers. The helpers add posts, then run the reminder and
 * idle the main looper so the posted snackbar appears. Another helper clicks the snackbar's action
 * and reads the intent it started.
 */
package com.teldaria.writeas;

import static com.teldaria.writeas.TestScreens.launch;
import static com.teldaria.writeas.TestScreens.snackbarText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.teldaria.writeas.models.Post;
import com.teldaria.writeas.ui.AppRatingReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppRatingReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Ids come from the current count, so each added post gets a fresh id: two posts on an empty
     * store become post0 and post1, and the next one post2.
     */
    private void addPosts(int count) {
        for (int i = 0; i < count; i++) {
            Post post = new Post();
            post.setId("post" + Posts.size());
            Posts.add(app, post);
        }
    }

    private static void remind(SettingsActivity activity) {
        AppRatingReminder.remind(activity);
        // The snackbar is shown through the main looper, so the looper must be idled before its
        // text is read.
        ShadowLooper.idleMainLooper();
    }

    private Intent clickRate(SettingsActivity activity) {
        SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__action)
                .performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets startActivity fail, as on a device, when no app answers; a browser answers URLs. */
    private void onlyBrowserAnswers(String url) {
        // With checking on, starting an intent that no activity resolves throws. The market link
        // then fails, and only the registered web page can open.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
    }

    @Test
    public void remindsOnceFromThreePostsAndOpensTheStore() {
        SettingsActivity activity = launch();
        addPosts(2);
        remind(activity);
        assertNull(snackbarText(activity));

        addPosts(1);
        remind(activity);
        assertEquals(activity.getString(R.string.app_rating_reminder), snackbarText(activity));
        assertTrue(AppRatingReminder.isShowing());
        Snackbar shown = SnackbarManager.getCurrentSnackbar();
        // Re-initialising and reminding again must leave the showing snackbar in place, and the
        // reminder stays marked as already given.
        AppRatingReminder.init(app);
        remind(activity);
        assertSame(shown, SnackbarManager.getCurrentSnackbar());
        assertTrue(AppRatingReminder.alreadyReminded());

        // No resolver checks are on in this test, so the first link, the market one, starts.
        assertEquals("market://details?id=com.teldaria.writeas", clickRate(activity).getDataString());
    }

    @Test
    public void rateFallsBackToTheStorePageInABrowser() {
        String page = "https://play.google.com/store/apps/details?id=com.teldaria.writeas";
        onlyBrowserAnswers(page);
        SettingsActivity activity = launch();
        addPosts(3);
        remind(activity);

        assertEquals(page, clickRate(activity).getDataString());
    }

    @Test
    public void amazonFallsBackToItsStorePage() {
        String page = "https://www.amazon.com/gp/mas/dl/android?p=com.teldaria.writeas";
        onlyBrowserAnswers(page);
        // Marks the app as installed by another store, which switches both the reminder text and
        // the fallback page.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(
                app.getPackageName(), "com.amazon.venezia", "com.amazon.venezia");
        SettingsActivity activity = launch();
        addPosts(3);
        remind(activity);

        assertEquals(activity.getString(R.string.app_rating_reminder_amazon), snackbarText(activity));
        assertEquals(page, clickRate(activity).getDataString());
    }
}
