/*
 * Thin wrappers over the theme: obtainStyle layers a theme over a context, and the colour getters
 * read a single attribute from whichever context they get, falling back when the theme leaves it
 * unset.
 */
package com.miritix.bobmarley;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * @return the resource a theme attribute names, or 0 when the theme does not set it
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute pointing at another attribute is followed to the
        // end.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return a context styled with the given theme on top of the current one
     */
    static Context obtainStyle(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getTitleColor(Context styled) {
        return getColor(styled, android.R.attr.textColorPrimary, 0);
    }

    static int getSubtitleColor(Context styled, int fallback) {
        return getColor(styled, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // A one-attribute array, so the colour sits at index 0; recycle returns the array to the
        // framework once it has been read.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
