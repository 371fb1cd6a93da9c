package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio288454$19 implements Runnable {
    final Audio288454 outer;

    Audio288454$19(Audio288454 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
