/*
 * Reads the playback settings from the default shared preferences through static methods, so any
 * screen or service holding a Context can call them.
 */
package com.miritix.dipdoundoun;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback preferences, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    /** Preference key of the player type, the name of a PlayerType constant. */
    public static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The chosen player type; STREAM until one is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string is not exactly a PlayerType
        // constant name.
        return PlayerType.valueOf(name);
    }
}
