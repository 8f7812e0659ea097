/*
 * Gathers small theme and colour helpers for the player. Some read an attribute from a context's
 * theme, one lays a style over that theme, and the rest do arithmetic on packed ARGB ints.
 * getThemeColor combines the first two: it lays a style over the theme, then reads colorPrimary
 * from the result.
 */
package com.PriraRex.MRSong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for the player colours: attribute values of a context's theme, a context themed
 * with another style, its text colours, and colours derived from a theme's primary colour.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute attr points to, or 0 when the theme does not set it.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed; a value given inline, such as a literal
        // colour, resolves with resourceId 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour the theme attribute attr gives, or 0 when the theme does not set it.
     */
    public static int getAttributeColor(Context context, int attr) {
        // The TypedArray is recycled in finally, after the colour has been read, because an
        // obtained array must be handed back.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * context wrapped with the style themeId laid over its theme.
     */
    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour (android:textColorPrimary), or 0 when it has none.
     */
    public static int getPrimaryTextColor(Context context) {
        return getAttributeColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour (android:textColorSecondary), or defaultColor when it has
     * none.
     */
    public static int getSecondaryTextColor(Context context, int defaultColor) {
        // Unlike getPrimaryTextColor, this lets the caller choose the fallback colour.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }

    /**
     * The primary colour (colorPrimary) of the style themeId laid over context's theme.
     */
    public static int getThemeColor(Context context, int themeId) {
        return getAttributeColor(createThemedContext(context, themeId), R.attr.colorPrimary);
    }

    /**
     * Black or white, whichever reads better on color: black on light colours, white on dark ones,
     * judged by the colour's luminance (ITU-R BT.601 weights).
     */
    public static int getContrastColor(int color) {
        // The channels are weighted and scaled to 0..1. Red 255,0,0 gives 0.299 and white; yellow
        // 255,255,0 gives 0.886 and black; mid grey 128 gives 0.502, so it gets black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * color moved half way toward background, for icons that are shown as inactive on that
     * background. The alpha of color is kept.
     */
    public static int getMutedColor(int background, int color) {
        // The averages are integers and round down: white 255 over black 0 gives 127 per channel.
        // The background's alpha plays no part.
        return Color.argb(Color.alpha(color),
                (Color.red(color) + Color.red(background)) / 2,
                (Color.green(color) + Color.green(background)) / 2,
                (Color.blue(color) + Color.blue(background)) / 2);
    }
}
