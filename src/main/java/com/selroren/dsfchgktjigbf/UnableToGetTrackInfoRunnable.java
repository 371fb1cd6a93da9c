package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio288473 audio;
    
    UnableToGetTrackInfoRunnable(Audio288473 outer) {
        audio = outer;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
            audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
            .show();
    }
}
