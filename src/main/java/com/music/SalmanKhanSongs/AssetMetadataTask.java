/*
 * Reads the tags of one packaged asset off the main thread. The retriever is pointed at the
 * asset's byte range, the descriptor is closed, and the result is passed to whichever listener or
 * callback the constructor stored.
 */
package com.music.SalmanKhanSongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a packaged asset. */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    /**
     * Each constructor fills exactly one of the two receivers and passes null for the other.
     */
    AssetMetadataTask(MetadataTask.ResolveListener listener) {
        super(listener, null);
    }

    AssetMetadataTask(TrackInfoCallback callback) {
        super(null, callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        final AssetFileDescriptor afd = afds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo trackInfo = readTags(retriever, new Runnable() {
            @Override
            public void run() {
                // An asset is a slice of the APK file, so the offset and length are needed to
                // address just its bytes.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        });
        try {
            // The descriptor is closed whatever readTags returned.
            afd.close();
        } catch (IOException e) {
            // already closed
        }
        return trackInfo;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        deliver(trackInfo);
    }
}
