package com.music.SalmanKhanSongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Base of the track-info lookups; hands the result to a MetadataTask.ResolveListener or a TrackInfoCallback. */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    final MetadataTask.ResolveListener listener;
    final TrackInfoCallback callback;

    TrackInfoTask(MetadataTask.ResolveListener listener, TrackInfoCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    /** Reads the tags of the retriever's source, or none when setSource throws; releases the retriever. */
    static TrackInfo readTags(MediaMetadataRetriever retriever, Runnable setSource) {
        TrackInfo trackInfo = new TrackInfo();
        try {
            setSource.run();
            trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            // an unreadable source has no tags
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
        return trackInfo;
    }

    /** A callback gets the tags; a ResolveListener gets no station status, as a file has none. */
    void deliver(TrackInfo trackInfo) {
        if (callback != null) {
            callback.onTrackInfo(trackInfo);
        } else {
            listener.onResolved(StreamMetadata.empty());
        }
    }
}
