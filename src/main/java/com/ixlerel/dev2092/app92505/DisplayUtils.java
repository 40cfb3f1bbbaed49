package com.ixlerel.dev2092.app92505;

import android.content.Context;

/** Screen measures for laying out grids. */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Width of the screen in pixels, in the current orientation. */
    public static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether grids adapt their column count to their width: on large screens (600dp and up). */
    public static boolean hasAdaptiveColumns(final Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
