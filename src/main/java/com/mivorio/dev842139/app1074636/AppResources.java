package com.mivorio.dev842139.app1074636;

/**
 * Resource arrays that views read by position.
 */
final class AppResources {

    private AppResources() {
    }

    static final class Styleable {

        private Styleable() {
        }

        /** Index 0: flags, 1: height ratio, 2: ratio parent id, 3: width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
