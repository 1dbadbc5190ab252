package com.draderen.mariahcareyofflinealbums;

/**
 * Attribute arrays for obtainStyledAttributes, each sorted by attribute id (aapt gives the ids in
 * the order res/values/attrs.xml declares them).
 */
final class AppAttrs {
    private AppAttrs() {
    }

    static final class AspectRatioImageViewAttrs {
        /** Read by index: 0 mode bits, 1 height ratio, 2 ancestor id, 3 width ratio. */
        static final int[] AspectRatioImageView = {
                R.attr.aspectRatioMode, R.attr.heightRatio, R.attr.ratioAncestor, R.attr.widthRatio };

        private AspectRatioImageViewAttrs() {
        }
    }
}
