package com.mivorio.dev492494.app702616;

/**
 * The attribute array the scrim layouts share.
 */
public class Styleables {
    public static class Styleable {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
