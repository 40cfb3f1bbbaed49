package com.ixlerel.dev2092.app92505;

import android.content.Context;

/** The app's title (the application label). */
public final class AppTitles {

    private AppTitles() {
    }

    /** The string resource of the application label, 0 if the label is not a resource. */
    public static int getTitleRes(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's title from the given resource, or the application label when there is none. */
    public static String getTitle(final Context context, final int titleRes) {
        if (titleRes > 0) {
            return context.getString(titleRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
