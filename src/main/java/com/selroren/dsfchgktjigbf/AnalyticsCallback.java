package com.selroren.dsfchgktjigbf;

import android.util.Log;

import com.flurry.android.FlurryAgentListener;

/** Flurry's listener: notes in the log when an analytics session starts. */
public class AnalyticsCallback implements FlurryAgentListener {
    private static final String TAG = "AnalyticsCallback";

    /**
     * Called by Flurry when a session begins; it only logs.
     */
    @Override
    public void onSessionStarted() {
        Log.d(TAG, "Flurry session started");
    }
}
