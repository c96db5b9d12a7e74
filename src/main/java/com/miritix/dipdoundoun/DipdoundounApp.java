/*
 * Stores the application instance in a static field at process start, so the static helpers can
 * reach system services and preferences.
 */
package com.miritix.dipdoundoun;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the static helpers that take none (NetworkState,
 * CacheSettings, AudioCacheMap's cache folder).
 */
public class DipdoundounApp extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // A static helper called before this line finds context null.
        context = this;
    }
}
