package com.mivorio.dev492494.app702616;

/**
 * What an interstitial ad helper does with the action waiting on an ad.
 */
public class AdState {
    /** No ad: the action runs at once. */
    public static final int SKIP = 0;
    /** The ad was shown and does not block: the action runs at once. */
    public static final int SHOWN_NO_WAIT = 1;
    /** The action runs when the ad is dismissed. */
    public static final int WAIT_FOR_DISMISS = 2;
    /** The action runs when the ad is dismissed or finishes. */
    public static final int WAIT_FOR_DISMISS_OR_FINISH = 3;
}
