package com.music.SalmanKhanSongs;

/**
 * Passes resolved stream metadata for one item back to the outer Audio538560.
 */
final class Audio538560$16 implements MetadataTask.ResolveListener {
	final Audio538560 outer;
	final AudioItem item;

	Audio538560$16(Audio538560 paramAudio538559, AudioItem paramItem) {
		outer = paramAudio538559;
		item = paramItem;
	}

	@Override
	public final void onResolved(StreamMetadata paramStreamMetadata) {
		outer.showTrackInfo(item, paramStreamMetadata);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
		// ignored.
		if ((paramInt == -3) || (paramInt == -1)) {
			outer.lastBadHtml = paramString;
		}
	}
}
