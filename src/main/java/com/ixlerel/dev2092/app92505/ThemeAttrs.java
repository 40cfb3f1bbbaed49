package com.ixlerel.dev2092.app92505;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The colour the theme gives the attribute, 0 if none. */
    public static int resolveColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            if (value.resourceId != 0) {
                return context.getResources().getColor(value.resourceId);
            }
        }
        return 0;
    }

    /** The resource id of the attribute's value in the theme (e.g. a style), 0 if none. */
    public static int resolveAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context styled with the given theme (overlay) on top of the context's own. */
    public static Context resolveTheme(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getThemeBaseColor(final Context themed) {
        final TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            final ColorStateList colors = a.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : Color.BLACK;
        } finally {
            a.recycle();
        }
    }

    /** The colour dimmed by the theme's disabled alpha. */
    public static int getTintedColor(final Context themed, final int color) {
        final TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            final float alpha = a.getFloat(0, 0.5f);
            return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
        } finally {
            a.recycle();
        }
    }
}
