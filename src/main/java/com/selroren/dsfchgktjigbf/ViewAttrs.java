package com.selroren.dsfchgktjigbf;

/** The attribute sets the app's own views read (res/values/attrs.xml). */
final class ViewAttrs {
    static final class Styleable {
        /** fitToRatio, heightRatio, ratioParent, widthRatio: indices 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
