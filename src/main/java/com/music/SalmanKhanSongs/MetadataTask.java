package com.music.SalmanKhanSongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Looks up a live stream's station status on its server's Shoutcast v1 page, /7.html. */
class MetadataTask extends TrackInfoTask<String, StreamMetadata> {

    /** Receives a stream lookup's result; also the listener of the file and asset lookups of most screens. */
    interface ResolveListener {
        void onResolved(StreamMetadata metadata);

        /** The lookup failed: -1 the page is not a 7.html line, -2 I/O failure, -3 HTTP status not 200. */
        default void onError(String streamUrl, int errorCode) {
            onResolved(StreamMetadata.empty());
        }

        default void onCancelled() {
        }
    }

    private String url;
    private int errorCode;

    MetadataTask(ResolveListener listener) {
        super(listener, null);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A v1 server answers other clients with the audio stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                StreamMetadata metadata = parse(page.toString("UTF-8"));
                if (metadata == null) {
                    errorCode = -1;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
    }

    /**
     * The page's text between the tags is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE; null when it is not such a line.
     */
    private static StreamMetadata parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            listener.onResolved(metadata);
        } else {
            listener.onError(url, errorCode);
        }
    }
}
