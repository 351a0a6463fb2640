package com.mivorio.dev492494.app702616;

/**
 * The custom views' attribute arrays, as the views name them.
 */
public class ResourceIds {
    public static class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }

    public static class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
