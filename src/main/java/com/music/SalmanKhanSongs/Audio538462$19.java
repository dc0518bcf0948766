/*
 * Dismisses dialog id 3 on the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.music.SalmanKhanSongs;

import android.widget.Toast;

final class Audio538462$19 implements java.lang.Runnable
{
	final Audio538462 owner;
	Audio538462$19(Audio538462 owner) {
		this.owner = owner;
	}
    @Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
