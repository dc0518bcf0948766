/*
 * Reads a track's tags with MediaMetadataRetriever through the inherited readTags, which is handed
 * a Runnable that sets the retriever's data source, and passes the result to deliver. Each
 * constructor fills in either the listener or the callback and leaves the other null.
 */
package com.music.SalmanKhanSongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a local file or of a remote (http) uri. */
class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    FileMetadataTask(MetadataTask.ResolveListener listener) {
        super(listener, null);
    }

    FileMetadataTask(TrackInfoCallback callback) {
        super(null, callback);
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        final String path = paths[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        return readTags(retriever, new Runnable() {
            @Override
            public void run() {
                // Only http(s) strings use the overload that takes request headers, given here as
                // an empty map; any other string is opened as a local file path.
                if (path.startsWith("http://") || path.startsWith("https://")) {
                    retriever.setDataSource(path, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(path);
                }
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        deliver(trackInfo);
    }
}
