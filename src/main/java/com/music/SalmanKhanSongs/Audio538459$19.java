/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.music.SalmanKhanSongs;

import android.widget.Toast;

final class Audio538459$19
	implements Runnable
{
	final Audio538459 owner;
	
	Audio538459$19(Audio538459 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
