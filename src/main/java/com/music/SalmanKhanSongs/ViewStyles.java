package com.music.SalmanKhanSongs;

/** Styleable attribute arrays of the app's own views. */
public final class ViewStyles {
    private ViewStyles() {
    }

    public static final class StyleAttrs {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
