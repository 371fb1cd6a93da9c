package com.selroren.dsfchgktjigbf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad manager, which loads banner/content ads and interstitials from ad
 * networks. The ad networks and their servers can't be had here, so no ad is ever loaded: a
 * screen's content-ad slot stays hidden and the other calls have nothing to do.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Starts the ad networks' SDKs; there are none. */
    public static void init() {
    }

    /** Fills a screen's content-ad slot; without an ad the slot is hidden. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Asks for fresh ads when a screen comes back. */
    public static void refresh() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    /** Told when an interstitial has closed or failed. */
    public static void onInterstitialFinished() {
    }
}
