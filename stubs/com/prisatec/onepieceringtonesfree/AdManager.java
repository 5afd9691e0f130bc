/*
 * Loads no ad: loadInto only empties a non-null layout, and reload does nothing.
 */
package com.prisatec.onepieceringtonesfree;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this app and is not rebuilt here: it loads no
 * ad and leaves the ad area empty.
 */
final class AdManager
{
    private AdManager() { }

    static void loadInto(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null) adLayout.removeAllViews();
    }

    static void reload()
    {
    }
}
