/*
 * Static holder, never instantiated, that reads the player type from a private preferences file.
 */
package com.elroto.love.blackpink;

import android.content.Context;
import android.content.SharedPreferences;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type kept in the app's preferences, STREAM when none is kept.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.elroto.love.blackpink.PodcastPreferences", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
