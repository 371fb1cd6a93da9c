package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

/**
 * {@link Runnable} instance used when track information could not be
 * acquired.
 * <p>
 * A Toast is shown to the user to indicate that track information is not
 * available.
 *
 */
final class Audio288530$19 implements Runnable {

    /**
     * The outer class.
     */
    final Audio288530 outer;

    /**
     * Sets initial field values.
     *
     * @param outer1 the outer class.
     */
    Audio288530$19(final Audio288530 outer1) {
        super();
        outer = outer1;
    }

    /**
     * This only removes dialog 3; no track info fields or showingTrackInfo state are changed.
     */
    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
