/*
 * A Runnable that removes dialog 3 from the given Audio288439 and shows a long toast saying track
 * info could not be fetched.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable{
        final Audio288439 audio;

        TrackInfoFailedTask(Audio288439 paramAudioActivity) {
          audio = paramAudioActivity;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
        }
      }
