/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be fetched.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio287601$19 implements Runnable {
         final Audio287601 this$0;

         Audio287601$19(Audio287601 audio) {
                 this$0 = audio;
         }

         @Override
         public final void run() {
                 this$0.removeDialog(3);
                 Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
         }
}
