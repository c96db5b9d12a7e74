/*
 * Reads two cache switches from the default shared preferences on every call, so a settings change
 * is seen at once. Both need DipdoundounApp.context to be set.
 */
package com.miritix.dipdoundoun;

import android.preference.PreferenceManager;

/**
 * The cache settings, read from the app's default preferences: persistent caching (on unless
 * turned off) and automatic download of queued tracks (off unless turned on).
 */
public class CacheSettings {
    public static boolean isPersistentCaching() {
        return PreferenceManager.getDefaultSharedPreferences(DipdoundounApp.context).getBoolean("persistent_caching", true);
    }

    public static boolean isAutoDownloading() {
        return PreferenceManager.getDefaultSharedPreferences(DipdoundounApp.context).getBoolean("auto_downloading", false);
    }
}
