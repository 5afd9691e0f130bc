/*
 * Looks up a screen's title string by that screen's position in the activity_000_classes array.
 */
package com.prisatec.onepieceringtonesfree;

import android.content.Context;

/**
 * Display names of the activities listed in activity_000_classes.
 */
final class ResourceNames
{
    private ResourceNames() { }

    /**
     * The title string of the activity at that index (the string named after its class with
     * _activity_title), or the app's name when there is none.
     */
    static String nameOf(Context context, int classIndex)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array, including a negative one, skips the lookup and falls back to
        // the app name.
        if (classIndex >= 0 && classIndex < classes.length)
        {
            int id = context.getResources().getIdentifier(classes[classIndex] + "_activity_title", "string", context.getPackageName());
            // getIdentifier returns 0 when no string has that name, and that case also falls back
            // to the app name.
            if (id != 0) return context.getString(id);
        }
        return context.getString(R.string.app_name);
    }
}
