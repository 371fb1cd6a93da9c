/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast; 1 is
 * Toast.LENGTH_LONG.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288579$19 implements Runnable
{
    final Audio288579 audio;
    
    Audio288579$19(final Audio288579 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
