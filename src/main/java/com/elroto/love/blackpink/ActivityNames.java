/*
 * Static title lookup that turns an activity's index into a string resource found by its name at
 * run time.
 */
package com.elroto.love.blackpink;

import android.content.Context;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title of the activity at the given index of activity_000_classes: the string resource
     * named after its class, "Audio514682_activity_title" for "Audio514682". An index out of range
     * gives the app's name.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // getIdentifier returns 0 when no string of that name exists, and that case falls
            // through to the app name.
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
