/*
 * Resolves theme attributes into styles and colours, builds derived themes, and fades colours to
 * the theme's disabled alpha.
 */
package com.prisatec.onepieceringtonesfree;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtils
{
    private ThemeUtils() { }

    /**
     * The style that a theme attribute of the context points at, or 0 when it has none.
     */
    static int resolveThemeStyle(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed so resourceId is the final style; an
        // attribute that does not resolve gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the given style applied over it.
     */
    static Resources.Theme themeFor(Context context, int style)
    {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying into a new theme lets the style be applied without changing the context's own
        // theme; force true makes the style's values replace ones already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(style, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme)
    {
        // Falls back to opaque white when the theme has no colorPrimary.
        return colorOf(theme, R.attr.colorPrimary, 0xFFFFFFFF);
    }

    static int getThemeColor(Context context, int attr)
    {
        return colorOf(context.getTheme(), attr, 0);
    }

    /**
     * The colour at the theme's disabled alpha, for controls that are off.
     */
    static int tintFor(Resources.Theme theme, int color)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[]{ android.R.attr.disabledAlpha });
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Scales only the alpha byte and truncates: 0xFF112233 with alpha 0.5 gives 255 * 0.5 =
        // 127.5, so the result is 0x7F112233. The >>> shift stays unsigned for colours whose top
        // bit is set.
        return ((int)(((color >>> 24) & 0xFF) * alpha) << 24) | (color & 0x00FFFFFF);
    }

    private static int colorOf(Resources.Theme theme, int attr, int fallback)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[]{ attr });
        int color = a.getColor(0, fallback);
        // TypedArrays come from a pool and must be recycled once read, as tintFor also does.
        a.recycle();
        return color;
    }
}
