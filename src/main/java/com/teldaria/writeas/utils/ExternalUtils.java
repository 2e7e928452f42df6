/*
 * Hands a URL to whatever app answers an ACTION_VIEW intent for it, through the given context.
 */
package com.teldaria.writeas.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ExternalUtils {

    /**
     * Opens the URL in a browser.
     */
    public static void startBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
