/*
 * Callback for resolving one audio item's stream metadata. On success it passes the item and the
 * metadata to the owner's showTrackInfo; on error it saves the error string on the owner only for
 * codes -3 and -1 and ignores every other code.
 */
package com.music.SalmanKhanSongs;

final class Audio538566$16 implements com.music.SalmanKhanSongs.MetadataTask.ResolveListener {

	final Audio538566 owner;
    final AudioItem item;

	@Override
	public final void onResolved(StreamMetadata streamMetadata) {
        final Audio538566 audio538566 = owner;
        final AudioItem audioItem = item;
        audio538566.showTrackInfo(audioItem, streamMetadata);
    }

    @Override
    public final void onError(String errStr, int errCode) {
        if (errCode == -3 || errCode == -1)
            owner.lastBadHtml = errStr;
    }

    Audio538566$16(Audio538566 audio538566, AudioItem audioItem) {
        super();

        owner = audio538566;
        item = audioItem;
    }
}
