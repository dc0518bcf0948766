/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info string resource.
 */
package com.music.SalmanKhanSongs;

import android.widget.Toast;

final class Audio538565$19 implements Runnable {
    final Audio538565 activity;
    
    Audio538565$19(Audio538565 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
