/*
 * Wraps the app's default SharedPreferences with typed boolean, int and string getters and a
 * boolean setter. When no preferences object is returned, each getter gives back the caller's
 * default and the setter writes nothing. disable stores false under whatever key it gets, and
 * useHiddenService reads one such flag, off by default.
 */
package com.teldaria.writeas;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class should contain relatively low level preference handling but it is still built on
 * top of {@link SharedPreferences}.
 */
public class Settings {
    public final static String USE_HIDDEN_SERVICE = "use_hidden_service";

    public static boolean useHiddenService(Context c) {
        return getPref(c, USE_HIDDEN_SERVICE, false);
    }

    public static void disable(Context c, String key) {
        putPref(c, key, false);
    }

    public static SharedPreferences getSharedPreferences(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    protected static SharedPreferences.Editor getEditor(Context c) {
        // A null editor tells putPref to skip the write rather than fail.
        SharedPreferences.Editor retval = null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        if (sharedPreferences != null) {
            retval = sharedPreferences.edit();
        }
        return retval;
    }

    public static void putPref(Context c, String key, boolean value) {
        SharedPreferences.Editor editor = getEditor(c);
        if (editor != null) {
            editor.putBoolean(key, value);
            // apply commits in the background, but later reads in this process see the new value
            // at once.
            editor.apply();
        }
    }

    public static boolean getPref(Context c, String key, boolean defValue) {
        boolean value = defValue;
        SharedPreferences sharedPreferences = getSharedPreferences(c);
        if (sharedPreferences != null) {
            // The caller's default comes back when the key has never been written.
            value = sharedPreferences.getBoolean(key, defValue);
        }
        return value;
    }

    public static int getPref(Context c, String key, int defValue) {
        int value = defValue;
        SharedPreferences sharedPreferences = getSharedPreferences(c);
        if (sharedPreferences != null) {
            value = sharedPreferences.getInt(key, defValue);
        }
        return value;
    }

    public static String getPref(Context c, String key, String defValue) {
        String value = defValue;
        SharedPreferences sharedPreferences = getSharedPreferences(c);
        if (sharedPreferences != null) {
            // An absent key yields defValue, which may itself be null.
            value = sharedPreferences.getString(key, defValue);
        }
        return value;
    }

}
