package com.teldaria.writeas.utils;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class RTLUtils {

    /**
     * True where the locale's script runs right to left.
     */
    public static boolean isRTL(Locale locale) {
        // Judges only the given locale; the view's current layout direction plays no part.
        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }
}
