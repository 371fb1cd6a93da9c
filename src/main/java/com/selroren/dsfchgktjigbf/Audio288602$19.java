/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * owner as the toast's context.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288602TrackInfoErrorRunnable implements Runnable {

    final Audio288602 owner;

    Audio288602TrackInfoErrorRunnable(Audio288602 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
