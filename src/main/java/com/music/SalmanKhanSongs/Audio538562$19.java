/*
 * Runnable that removes dialog 3 and shows a toast with duration 1, the value of
 * Toast.LENGTH_LONG.
 */
package com.music.SalmanKhanSongs;

import android.widget.Toast;

final class Audio538562$19
        implements Runnable {
    final Audio538562 owner;

    Audio538562$19(Audio538562 ppcp) {
        owner = ppcp;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
