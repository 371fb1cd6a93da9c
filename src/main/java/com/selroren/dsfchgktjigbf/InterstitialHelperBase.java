/*
 * Base for interstitial ad helpers. Subclasses report a state and display the ad, while this class
 * holds one deferred action and runs it when the ad is skipped, fails, or finishes loading or
 * showing, then calls AdManager.onInterstitialFinished. show stores the runnable first, so the
 * finishLoad and finishShow callbacks that subclasses invoke later can still run it. A
 * process-wide broadcast receiver, registered and unregistered through static methods, listens for
 * playback state changes. When capturePausedItem is set, it stores the paused item in shared
 * static fields.
 */
package com.selroren.dsfchgktjigbf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * One receiver shared by the whole process. Null means none is registered, so repeated
     * register or unregister calls neither duplicate nor fail.
     */
    private static AudioServiceReceiver receiver;
    boolean allowed = true;
    static Context context;
    private Runnable pendingAction;
    /**
     * capturePausedItem is a one-shot request: the receiver clears it after storing the next
     * paused item.
     */
    static boolean pendingCheck, capturePausedItem;
    static AudioItem pausedItem;

    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException if this context never
                // registered the receiver. The field is cleared either way.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    /**
     * The action is cleared after it runs, so later calls do nothing until show stores another
     * one.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    public final boolean show(Activity activity, Runnable runnable) {
        pendingAction = runnable;
        // With nothing loaded, the caller's action runs right away, and showFor is still attempted
        // afterwards.
        if (getState() == AdState.NOT_LOADED) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        boolean shown = showFor(activity);
        // A failed show, or an ad still loading, releases the action now instead of waiting for a
        // callback. If the action already ran above, runPendingAction does nothing here.
        if (!shown || getState() == AdState.LOADING) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return shown;
    }

    protected abstract boolean isReady();

    protected abstract boolean showFor(Activity activity);

    protected abstract void load();

    protected void onHidden() {
    }

    protected final void finishLoad() {
        // Only a loaded or shown ad runs the action here; in other states it stays pending.
        // AdManager is called in every case.
        if (getState() == AdState.LOADED || getState() == AdState.SHOWN) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final void finishShow() {
        if (getState() == AdState.SHOWN) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // valueOf throws if the state extra is missing or is not a PlaybackState name, so
            // senders must include it.
            if (intent != null && "com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE"));
                switch (state) {
                    case Paused:
                        if (capturePausedItem) {
                            pausedItem = intent.getParcelableExtra("com.selroren.dsfchgktjigbf.extra.CURRENT_ITEM");
                            capturePausedItem = false;
                        }
                        break;
                }
            }
        }
    }
}
