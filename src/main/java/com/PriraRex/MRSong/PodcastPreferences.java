/*
 * Reads the player type setting from the default shared preferences and turns the stored string
 * back into a PlayerType constant by its name.
 */
package com.PriraRex.MRSong;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default shared preferences.
 */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    /**
     * The player type the user chose, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf needs the stored string to match a constant name exactly; any other string
        // throws IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
