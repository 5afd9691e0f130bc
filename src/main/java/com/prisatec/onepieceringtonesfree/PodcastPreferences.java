/*
 * Reads the chosen player type from the app's default shared preferences.
 */
package com.prisatec.onepieceringtonesfree;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences.
 */
final class PodcastPreferences
{
    private PodcastPreferences() { }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant, so a value saved under "player_type" must be a constant's exact name.
        return PlayerType.valueOf(name);
    }
}
