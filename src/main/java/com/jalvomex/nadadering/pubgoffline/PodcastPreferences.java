/*
 * Reads the player type from the default shared preferences, where it is stored by enum name under
 * PLAYER_TYPE; a missing key or an unknown name both yield STREAM.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player preferences.
 */
public final class PodcastPreferences {

    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
