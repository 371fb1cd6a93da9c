/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288462$19 implements Runnable {
    final Audio288462 owner;

    Audio288462$19(Audio288462 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
