/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288459TrackNoItemRunnable implements Runnable {
    final Audio288459 owner;

    Audio288459TrackNoItemRunnable(Audio288459 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
