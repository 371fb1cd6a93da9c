package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a long toast that the track info could not be fetched.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio287620 audio;

    UnableToGetTrackInfoRunnable(Audio287620 audio1) {
        audio = audio1;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
