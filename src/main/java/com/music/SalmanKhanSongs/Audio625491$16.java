/*
 * Listener for one Audio625491 and AudioItem that passes resolved stream metadata to the owner
 * with the item, and stores the current title as streamTitle only for status codes -3 and -1.
 */
package com.music.SalmanKhanSongs;

final class Audio625491$16 
	implements MetadataTask.ResolveListener {
	
	final Audio625491 owner;
	final AudioItem item;
	
	Audio625491$16(Audio625491 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamMetadata streamMetadata) {
		Audio625491.access$3300(owner, item, streamMetadata);
	}

	@Override
	public final void onStatusChanged(String currentPlaying, int status) {
		if (status == -3 || status == -1) {
			owner.streamTitle = currentPlaying;
		}
	}
	
}
