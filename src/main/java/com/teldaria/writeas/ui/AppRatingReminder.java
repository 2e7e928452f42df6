/*
 * Shows a one-time snackbar asking the user to rate the app once enough posts exist, and opens the
 * matching store page. init must run first so the saved "already reminded" preference is loaded
 * into the static flag. remind then checks the post count, records the reminder in memory and in
 * preferences, and shows an indefinite snackbar whose action calls launchRater. getRaterIntent
 * picks a store-specific URI, launchRater falls back to a browser URL when no app handles it, and
 * isShowing tracks whether the snackbar is on screen.
 */
package com.teldaria.writeas.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.teldaria.writeas.LocalStore;
import com.teldaria.writeas.Posts;
import com.teldaria.writeas.R;
import com.teldaria.writeas.utils.ExternalUtils;
import com.teldaria.writeas.utils.MarketUtils;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

public class AppRatingReminder
{
    /**
     * Preference key for the persisted flag; once it is true, remind does nothing.
     */
    private static final String DID_REMIND_KEY = "DidAppRatingRemind";
    /**
     * Minimum Posts.size() before reminding: with 2 posts nothing happens, with 3 the snackbar
     * shows.
     */
    private static final int REQ_POSTS = 3;
    /**
     * Static state lasts only as long as the process; init reloads it from preferences.
     */
    private static boolean didRemind = false;
    private static boolean isShowing = false;

    /**
     * Without this call didRemind starts false in a new process, so the reminder could appear
     * again even after it was shown before.
     */
    public static void init(Context ctx)
    {
        didRemind = LocalStore.getPref(ctx, DID_REMIND_KEY, false);
    }

    public static Intent getRaterIntent(Context ctx)
    {
        final String appPackageName = ctx.getApplicationContext().getPackageName();
        if (MarketUtils.isAmazonAppstore(ctx)) {
            return new Intent(Intent.ACTION_VIEW,
                              Uri.parse("amzn://apps/android?p=" + appPackageName));
        } else if (MarketUtils.isChromeOS()) {
            return new Intent(Intent.ACTION_VIEW,
                              Uri.parse(ctx.getString(R.string.url_chrome_web_store)));
        } else {
            return new Intent(Intent.ACTION_VIEW,
                              Uri.parse( "market://details?id=" + appPackageName));
        }
    }

    /**
     * Follows the same branch order as getRaterIntent. The isChromeOS branch skips the intent and
     * opens the web store URL in a browser. The other two start the intent and catch
     * ActivityNotFoundException when no app handles its scheme, then open a browser URL built from
     * the package name.
     */
    public static void launchRater(Context ctx) {
        final String appPackageName = ctx.getApplicationContext().getPackageName();
        Intent raterIntent = getRaterIntent(ctx);
        if (MarketUtils.isAmazonAppstore(ctx)) {
            try {
                ctx.startActivity(raterIntent);
            } catch (ActivityNotFoundException anfe) {
                ExternalUtils.startBrowser(ctx, ctx.getString(R.string.url_amazon_appstore,
                                                              appPackageName));
            }
        } else if (MarketUtils.isChromeOS()) {
            ExternalUtils.startBrowser(ctx, ctx.getString(R.string.url_chrome_web_store));
        } else {
            try {
                ctx.startActivity(raterIntent);
            } catch (ActivityNotFoundException anfe) {
                ExternalUtils.startBrowser(ctx, ctx.getString(R.string.url_play_store,
                                                              appPackageName));
            }
        }
    }

    public static void remind(final Activity ctx)
    {
        if (Posts.size() >= REQ_POSTS && !didRemind)
        {
            // The flag is set and saved before the snackbar is shown, so dismissing it without
            // tapping the action still prevents it from appearing again.
            didRemind = true;
            LocalStore.putPref(ctx, DID_REMIND_KEY, true);

            // The message follows the same store branch order as getRaterIntent.
            int message = R.string.app_rating_reminder;
            if (MarketUtils.isAmazonAppstore(ctx)) {
                message = R.string.app_rating_reminder_amazon;
            } else if (MarketUtils.isChromeOS()) {
                message = R.string.app_rating_reminder_chrome;
            }

            SnackbarManager.show(Snackbar.with(ctx)
                                         .text(message)
                                         .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                         .type(SnackbarType.MULTI_LINE)
                                         .actionLabel(R.string.app_rate_action)
                                         .actionColor(Color.GREEN)
                                         .actionListener(new ActionClickListener() {
                                             @Override
                                             public void onActionClicked(Snackbar snackbar) {
                                                 AppRatingReminder.launchRater(ctx);
                                             }
                                         })
                                         .eventListener(new EventListener()
                                         {
                                             @Override
                                             public void onShow(Snackbar snackbar)
                                             {
                                                 // isShowing turns true when showing begins and false
                                                 // when dismissal begins, not when the animations
                                                 // finish.
                                                 isShowing = true;
                                             }

                                             @Override
                                             public void onShown(Snackbar snackbar)
                                             {
                                             }

                                             @Override
                                             public void onDismiss(Snackbar snackbar)
                                             {
                                                 isShowing = false;
                                             }

                                             @Override
                                             public void onDismissed(Snackbar snackbar)
                                             {
                                             }

                                             @Override
                                             public void onShowByReplace(Snackbar snackbar)
                                             {
                                             }

                                             @Override
                                             public void onDismissByReplace(Snackbar snackbar)
                                             {
                                             }
                                         }));
        }
    }

    /**
     * Reflects the in-memory flag, which matches earlier runs only after init has been called.
     */
    public static boolean alreadyReminded()
    {
        return didRemind;
    }

    public static boolean isShowing()
    {
        return isShowing;
    }
}
