package com.music.SalmanKhanSongs;

/**
 * Listener for one metadata lookup on the owner; it holds the item it was created for.
 */
final class Audio538461$16 implements MetadataTask.ResolveListener
{
	final Audio538461 owner;
	final AudioItem item;
	Audio538461$16(Audio538461 para1, AudioItem para2) {
		this.owner = para1;
		this.item = para2;
	}
	@Override
	public final void onResolved(StreamMetadata para1) { this.owner.onTrackInfoReady(this.item, para1); }
	@Override
	public final void onError(String para1, int para2) {
		// Only error codes -3 and -1 keep the message; every other code is dropped.
		if (-3 != para2) {
		    if (-1 != para2) {
		        return;
		    }
		}
		owner.lastErrorHtml = para1;
	}
}
