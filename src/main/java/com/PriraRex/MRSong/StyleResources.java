package com.PriraRex.MRSong;

/**
 * Styleables of the app's own views.
 */
public final class StyleResources {

    private StyleResources() {
    }

    public static final class ResourceStyles {

        private ResourceStyles() {
        }

        /**
         * Attributes of AspectRatioImageView, at the indexes the view reads: 0 drivers,
         * 1 heightRatio, 2 ratioViewId, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
