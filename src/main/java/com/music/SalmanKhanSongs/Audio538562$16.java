/*
 * Resolve listener for one AudioItem: resolved metadata is passed with the captured item to
 * owner.showTrackInfo, and an error with code -1 or -3 stores streamUrl in owner.lastBadHtml.
 */
package com.music.SalmanKhanSongs;

final class Audio538562$16
        implements MetadataTask.ResolveListener {
    final Audio538562 owner;
    final AudioItem item;

    Audio538562$16(Audio538562 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamMetadata streamMetadata) {
        owner.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only the -3 and -1 codes keep the returned text
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastBadHtml = streamUrl;
        }
    }
}
