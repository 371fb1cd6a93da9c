package com.selroren.dsfchgktjigbf;

/** The app's preferences singleton, created once at start-up by AndromoApplication. */
final class Preferences {
    private Preferences() {
    }

    /**
     * Holder is loaded, and INSTANCE made, on first access. Class initialization makes that
     * thread-safe.
     */
    static final class Holder {
        static final Preferences INSTANCE = new Preferences();
    }
}
