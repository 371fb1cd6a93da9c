/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288551$19 implements Runnable {
    final Audio288551 this$0;

    Audio288551$19(Audio288551 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
