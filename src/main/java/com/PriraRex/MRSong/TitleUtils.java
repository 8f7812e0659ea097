/*
 * Turns a title string id into text and falls back to the app's label when no id is given.
 */
package com.PriraRex.MRSong;

import android.content.Context;

/**
 * The app title, which the share text names when there is no track to name.
 */
public final class TitleUtils {

    private TitleUtils() {
    }

    /**
     * The string id of the app's label, or 0 when the label is not a string resource.
     */
    public static int getDefaultTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The title with string id titleId; for 0 or -1, the app's label as the system shows it.
     */
    public static String getTitle(Context context, int titleId) {
        // Both 0 and -1 mean no title, so a caller may pass either one to get the default.
        if (titleId != 0 && titleId != -1) {
            return context.getString(titleId);
        }
        // loadLabel also covers a label given as plain text, which has no labelRes.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
