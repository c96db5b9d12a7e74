package com.miritix.dipdoundoun;

/**
 * Attribute tables of the app's custom views, taken from the generated R. AspectRatioImageView reads
 * its table by index: 0 aspectMode, 1 heightRatio, 2 ratioParent, 3 widthRatio.
 */
public final class AttrResources {

    private AttrResources() {
    }

    /** The declare-styleable tables by view name. */
    public static final class styleable {

        /** The attributes of AspectRatioImageView (res/values/attrs.xml). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
