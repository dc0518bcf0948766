package com.music.SalmanKhanSongs;

import java.util.Locale;

/** Renders a position or duration in milliseconds as m:ss. */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int time) {
        int seconds = time / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
