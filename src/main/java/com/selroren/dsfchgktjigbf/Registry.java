package com.selroren.dsfchgktjigbf;

/** The app's registry singleton, created once at start-up by AndromoApplication. */
final class Registry {
    private Registry() {
    }

    /**
     * Holder is loaded, and INSTANCE made, on first access. Class initialization makes that
     * thread-safe.
     */
    static final class Holder {
        static final Registry INSTANCE = new Registry();
    }
}
