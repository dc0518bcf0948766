/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.music.SalmanKhanSongs;

import android.widget.Toast;

final class Audio538560$19 implements Runnable {
	final Audio538560 outer;

	Audio538560$19(Audio538560 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
