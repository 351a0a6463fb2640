/*
 * Base for interstitial ad helpers: showAd stores a pending action, asks the subclass to display
 * an ad, and runs the action either at once or later from onAdDismissed or onAdFinished, depending
 * on what getAdState reports. The pending action belongs to each instance, while the audio fields
 * are static and shared by every helper. The static register and unregister methods manage one
 * broadcast receiver, which records the current audio item on request.
 */
package com.mivorio.dev492494.app702616;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean audioPaused = false;
    static AudioItem currentItem;
    /**
     * When true, the next Paused broadcast stores its item in currentItem and clears this flag, so
     * later pauses leave currentItem unchanged.
     */
    static boolean awaitingCurrentItem = false;
    boolean shouldShow = true;
    private Runnable pendingAction;
    static Context appContext;
    private static AudioServiceReceiver audioReceiver;

    static void registerAudioReceiver(Context context) {
        // Only one receiver is registered at a time, and repeated calls do nothing until
        // unregisterAudioReceiver clears it.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev492494.app702616.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            context.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    // Method implemented by the ad helper that returns the state of the ad.
    protected abstract int getAdState();

    protected abstract boolean isAvailable(Activity activity);

    public final boolean showAd(Activity activity, Runnable action) {
        // It is stored first so that every branch can use it through runPendingAction, and it
        // overwrites any action left over from an earlier ad.
        pendingAction = action;
        // On SKIP the action runs and ads refresh here, and no ad is shown.
        if (getAdState() == AdState.SKIP) {
            runPendingAction();
            AdHelper.refreshAds();
            return false;
        }
        boolean displayed = displayAd(activity);
        // A failed display runs the action at once, and with SHOWN_NO_WAIT the ad stays on screen
        // while the action runs without waiting for it.
        if (!displayed || getAdState() == AdState.SHOWN_NO_WAIT) {
            runPendingAction();
            AdHelper.refreshAds();
        }
        return displayed;
    }

    protected abstract boolean displayAd(Activity activity);

    protected abstract boolean isAdLoaded();

    protected final void onAdDismissed() {
        if (getAdState() == AdState.WAIT_FOR_DISMISS
                || getAdState() == AdState.WAIT_FOR_DISMISS_OR_FINISH) {
            runPendingAction();
        }
        // Ads refresh on every dismissal in any state, so a new ad loads even when no action was
        // waiting.
        AdHelper.refreshAds();
    }

    protected void onActivityResumed(Activity activity) {

    }

    protected final void onAdFinished() {
        // It is safe to ignore calls to onAdFinished if we have already called
        // onAdDismissed for the same ad.
        if (getAdState() == AdState.WAIT_FOR_DISMISS_OR_FINISH) {
            runPendingAction();
        }
        AdHelper.refreshAds();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            // The field is cleared before the action runs, so an action that calls showAd again
            // keeps its new action.
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.mivorio.dev492494.app702616.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev492494.app702616.extra.STATE");
                    // The state extra must name an AudioService.State constant, because valueOf
                    // throws for any other string.
                    switch (AudioService.State.valueOf(state)) {
                        case Paused:
                            if (awaitingCurrentItem) {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev492494.app702616.extra.CURRENT_ITEM");
                                awaitingCurrentItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
