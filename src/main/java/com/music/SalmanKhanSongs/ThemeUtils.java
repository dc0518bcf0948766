package com.music.SalmanKhanSongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0 when it is unset. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue tv = new TypedValue();
        return context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    /** {textColorPrimary, textColorSecondary} of a style; 0 where the style defines none. */
    public static int[] getThemeSwatch(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            return new int[]{a.getColor(0, 0), a.getColor(1, 0)};
        } finally {
            a.recycle();
        }
    }

    public static int getPrimaryColor(int[] swatch) {
        return swatch[0];
    }

    public static int getSecondaryColor(int[] swatch, int fallback) {
        return swatch[1] != 0 ? swatch[1] : fallback;
    }

    /** The colour of a colour attribute of the theme, or 0 when it is unset. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, tv, true)) {
            return 0;
        }
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        return tv.resourceId != 0 ? ContextCompat.getColor(context, tv.resourceId) : 0;
    }
}
