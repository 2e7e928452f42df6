package com.teldaria.writeas;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's local key-value store: the preference helpers of {@link Settings}, plus the string,
 * int and JSON array values that the post stores keep.
 */
public class LocalStore extends Settings {

    /**
     * The stored JSON array text, or an empty array when nothing is stored under the key.
     */
    public static String getPrefJSONArray(Context c, String key) {
        // With nothing stored, the default "[]" parses as an empty JSON array, so callers need no
        // null check.
        return getPref(c, key, "[]");
    }

    public static void putPref(Context c, String key, String value) {
        SharedPreferences.Editor editor = getEditor(c);
        // Without an editor the value is dropped and no error is raised.
        if (editor != null) {
            editor.putString(key, value);
            editor.apply();
        }
    }

    public static void putPref(Context c, String key, int value) {
        SharedPreferences.Editor editor = getEditor(c);
        if (editor != null) {
            editor.putInt(key, value);
            editor.apply();
        }
    }
}
