/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288558$19 implements Runnable {
    final Audio288558 this$0;

    Audio288558$19(Audio288558 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
