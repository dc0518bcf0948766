/*
 * Hands a resolved stream's metadata to the activity's showTrackInfo for the captured item. For
 * error codes -3 and -1 it instead records the stream URL in the activity's lastBadHtml.
 */
package com.music.SalmanKhanSongs;

final class Audio538565$16 implements MetadataTask.ResolveListener {
    final Audio538565 activity;
    
    Audio538565$16(Audio538565 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolved(StreamMetadata metadata) {
        activity.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Keep the page for the response codes -3 and -1.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = streamUrl;
        }
    }

    final AudioItem audioItem;
}
