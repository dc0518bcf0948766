/*
 * Closes dialog 3 on Audio538557 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.music.SalmanKhanSongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio538557 outer;

	TrackInfoErrorRunnable(Audio538557 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
