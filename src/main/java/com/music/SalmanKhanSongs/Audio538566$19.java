/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.music.SalmanKhanSongs;

import android.widget.Toast;

final class Audio538566$19 implements Runnable {

    final Audio538566 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

    Audio538566$19(Audio538566 audio538566) {
        super();

        owner = audio538566;
    }
}
