/*
 * Initializes posts, post edits and the rating reminder once per process, before any activity of
 * the app is created.
 */
package com.teldaria.writeas;

import android.app.Application;

import com.teldaria.writeas.ui.AppRatingReminder;

/**
 * Additional application startup.
 */
public class WriteAsApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Posts.init(this);
        PostEdits.init(this);
        AppRatingReminder.init(this);
    }
}
