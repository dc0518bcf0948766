package com.music.SalmanKhanSongs;

import android.content.Context;

/** App-wide defaults the screens read once: a default colour and the app's name. */
public final class AppDefaults {
    private AppDefaults() {
    }

    public static int getDefaultColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    public static String getDefaultTitle(Context context, int defaultColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
