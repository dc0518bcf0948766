/*
 * Forwards the result of a stream metadata lookup for one AudioItem to Audio538557: resolved
 * metadata is shown, and for error codes -3 and -1 the stream URL is kept in lastBadHtml.
 */
package com.music.SalmanKhanSongs;

final class StreamMetadataCallback implements MetadataTask.ResolveListener {
	final Audio538557 outer;
	final AudioItem item;

	StreamMetadataCallback(Audio538557 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamMetadata metadata) {
		outer.showShoutcastInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			// Keep the page returned with these error codes
			outer.lastBadHtml = streamUrl;
		}
	}

}
