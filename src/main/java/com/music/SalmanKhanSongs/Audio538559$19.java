/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.music.SalmanKhanSongs;

import android.widget.Toast;

final class Audio538559$19
    implements Runnable
{

    final Audio538559 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio538559$19(Audio538559 audio538559)
    {
        outer = audio538559;
    }
}
