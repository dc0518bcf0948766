/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.music.SalmanKhanSongs;

import android.widget.Toast;

final class Audio538564$19
  implements Runnable
{
  final Audio538564 activity;

  Audio538564$19(Audio538564 activity)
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
