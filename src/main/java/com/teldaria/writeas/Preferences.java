/*
 * Reads the multi-edit flag through LocalStore, off when nothing is saved.
 */
package com.teldaria.writeas;

import android.content.Context;

public class Preferences {

    private static final String KEY_MULTI_EDIT = "MultiEdit";

    public static boolean multiEditEnabled(Context c) {
        return LocalStore.getPref(c, KEY_MULTI_EDIT, false);
    }
}
