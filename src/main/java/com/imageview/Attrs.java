package com.imageview;

/** The CircularImageView attributes, as the styleable that aapt makes in R. */
public final class Attrs {
    public static final class Styleable {
        /** border on, border width, border colour, shadow: indices 0 to 3 */
        public static final int[] CircularImageView = com.skc.lite.app.R.styleable.CircularImageView;
    }
}
