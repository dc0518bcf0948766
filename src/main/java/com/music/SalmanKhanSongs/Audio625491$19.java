/*
 * Runnable that dismisses dialog 3 on the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.music.SalmanKhanSongs;

import android.widget.Toast;

final class Audio625491$19 implements Runnable {
	
	final Audio625491 owner;
	
	Audio625491$19(Audio625491 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
	
}
