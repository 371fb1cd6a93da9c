package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be loaded.
 */
final class TrackInfoErrorRunnable implements Runnable {
  private final Audio288592 audio;

  TrackInfoErrorRunnable(final Audio288592 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Display a toast notification.
    audio.removeDialog(3);

    final Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    toast.show();
  }
}
