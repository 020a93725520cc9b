/*
 * Gets the application's display name, either from the label's string resource or, when the label
 * has none, from the label the package manager loads.
 */
package com.miritix.bobmarley;

import android.content.Context;

/**
 * The app's name, used in share texts when there is no track to name.
 */
final class AppNames {
    private AppNames() {
    }

    /**
     * @return the string resource of the app's label, or 0 when the label is not a resource
     */
    static int getIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int index) {
        // labelRes is 0 when the label is given as a literal string rather than a resource, and
        // that case uses loadLabel instead.
        if (index > 0) {
            return context.getString(index);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
