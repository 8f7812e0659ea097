// Stand-in for the ad service (not rebuilt here): it shows no ads.
package com.PriraRex.MRSong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build. It loads no ads: the screens'
 * contentAdLayout stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would put a content ad into layout; the stand-in leaves layout empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would refresh the loaded ads when a screen comes back from the background; the stand-in has
     * none.
     */
    public static void refresh() {
    }
}
