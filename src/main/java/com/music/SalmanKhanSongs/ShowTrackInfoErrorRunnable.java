/*
 * Removes the activity's dialog 3, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.music.SalmanKhanSongs;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	private final Audio538463 activity;

	ShowTrackInfoErrorRunnable(Audio538463 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Show track info error message
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
