/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast lasting 1, which is
 * Toast.LENGTH_LONG.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio287629$19 implements Runnable
{
  final Audio287629 activity;

  Audio287629$19(Audio287629 activity)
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
