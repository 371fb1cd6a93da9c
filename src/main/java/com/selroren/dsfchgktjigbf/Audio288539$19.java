/*
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288539$19 implements Runnable {
    final Audio288539 this$0;

        Audio288539$19(Audio288539 audio)
        {
            this$0 = audio;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // The duration 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }
}
