package com.music.SalmanKhanSongs;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player choice, kept in the default preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context c) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(c)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
