/*
 * Reads the chosen player type from the default shared preferences, falling back to STREAM when
 * nothing is stored.
 */
package com.ixlerel.dev2092.app92505;

import android.content.Context;
import android.preference.PreferenceManager;

// The user's playback settings.
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(final Context context) {
        final String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
