package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio288674$19
  implements Runnable
{
  final Audio288674 activity;

  Audio288674$19(Audio288674 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
