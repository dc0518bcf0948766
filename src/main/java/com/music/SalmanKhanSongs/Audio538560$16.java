/*
 * Metadata callback that passes resolved stream metadata to outer.showTrackInfo for the captured
 * item. On error codes -3 or -1, it records the failing stream URL in outer.lastBadHtml and
 * ignores any other code.
 */
package com.music.SalmanKhanSongs;

final class Audio538560$16 implements MetadataTask.ResolveListener {
	final Audio538560 outer;
	final AudioItem item;

	Audio538560$16(Audio538560 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Any other error code leaves lastBadHtml unchanged.
		if ((errorCode == -3) || (errorCode == -1)) {
			outer.lastBadHtml = streamUrl;
		}
	}
}
