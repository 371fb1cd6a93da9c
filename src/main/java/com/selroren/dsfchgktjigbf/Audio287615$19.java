/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio287615$19 implements Runnable {
  final Audio287615 activity;

  Audio287615$19(Audio287615 paramAudio287615) {
    activity = paramAudio287615;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
