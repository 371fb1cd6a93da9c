/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message, leaving all
 * track-info fields unchanged.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

/** Reports that the track info could not be retrieved. */
final class Audio288690MissingItemRunnable implements Runnable {
    final Audio288690 owner;
    Audio288690MissingItemRunnable(final Audio288690 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
