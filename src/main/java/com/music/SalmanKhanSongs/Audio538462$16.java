/*
 * Forwards the metadata lookup result for one audio item to the owner's showTrackInfo. Error codes
 * -3 and -1 store the stream URL.
 */
package com.music.SalmanKhanSongs;

final class Audio538462$16 implements MetadataTask.ResolveListener
{
	final Audio538462 owner;
	final AudioItem item;
	Audio538462$16(Audio538462 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResolved(StreamMetadata metadata) { this.owner.showTrackInfo(this.item, metadata); }
	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only codes -3 and -1 set lastBadHtml. Every other code is ignored.
		if (-3 != errorCode) {
		    if (-1 != errorCode) {
		        return;
		    }
		}
		owner.lastBadHtml = streamUrl;
	}
}
