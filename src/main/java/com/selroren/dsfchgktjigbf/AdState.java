package com.selroren.dsfchgktjigbf;

/** The states of an interstitial ad, as InterstitialHelperBase.getState() reports them. */
public final class AdState {
    /**
     * Values start at 1; 0 is not a state.
     */
    public static final int NOT_LOADED = 1;
    public static final int LOADING = 2;
    public static final int LOADED = 3;
    public static final int SHOWN = 4;

    private AdState() {
    }
}
