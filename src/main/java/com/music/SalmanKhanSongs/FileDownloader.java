/*
 * Queues each start request on one background thread, so downloads run one by one in the order
 * they arrive. A CANCEL request instead records a cancel time for its uri at once, on the calling
 * thread, and any queued or running download of that uri reads it through isCancelled. A download
 * streams into a ".part" file beside the target and renames it only when the read finishes. Each
 * stage is reported as a local broadcast that result builds from the request's own extras, and
 * every queued task ends with stopSelf(startId).
 */
package com.music.SalmanKhanSongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one http(s) file per request, one at a time, over HttpURLConnection, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras. A CANCEL request stops the
 * downloads of its uri that were requested before it.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.music.SalmanKhanSongs.extra.";
    private static final String BROADCAST = "com.music.SalmanKhanSongs.FileDownloader.broadcast.";
    /**
     * Progress broadcasts go out at most once per 64 KiB written, so with 8192-byte reads that is
     * after every eighth full read.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Cancel time by uri: a download requested at or before it is cancelled.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final boolean cancel = "com.music.SalmanKhanSongs.FileDownloader.action.CANCEL".equals(intent.getAction());
        if (cancel) {
            // Recorded right away rather than queued, so a download already running on the
            // executor sees it at its next read; a missing TIMESTAMP extra stores 0.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // Every request, a cancel too, passes the queue, so stopSelf(startId) comes after all earlier downloads.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!cancel) {
                    download(intent);
                }
                // stopSelf(startId) stops the service only when startId is the latest one
                // delivered, so a request that arrived later keeps it alive.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request stamped at or before the recorded cancel is cancelled: with a cancel at 1000,
        // a request stamped 900 stops and one stamped 1100 runs, and the entry stays in the map.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        if (isCancelled(request)) {
            send("CANCELLED", request);
            return;
        }
        // Without OVERWRITE, an existing target is reported as DOWNLOADED and no connection is
        // opened.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send("DOWNLOADED", request);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null) {
                // Keeps only the media type, without parameters and lower-cased, so "Text/HTML;
                // charset=UTF-8" becomes "text/html"; each listed entry matches as a prefix, so
                // "text/" rejects it.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String bad : unacceptable) {
                    if (type.startsWith(bad.toLowerCase(Locale.US))) {
                        sendError(request, "Unacceptable content type " + type);
                        return;
                    }
                }
            }
            // An unknown length (-1) is reported as a TOTAL_BYTES of 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            send("DOWNLOADING", request);
            long done = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long reported = 0;
                int n;
                // The cancel check runs before every read, so a cancel takes effect within one
                // buffer, and the flag records which of the two conditions ended the loop.
                while (!(cancelled = isCancelled(request)) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        sendProgress(request, done, total);
                    }
                }
            }
            // Because bytes go to the .part file and are renamed only after a full read, the
            // target path never holds a partial download.
            if (cancelled) {
                part.delete();
                send("CANCELLED", request);
            } else if (part.renameTo(target)) {
                // This final progress broadcast carries the exact byte count, which the 64 KiB
                // step may have left unreported.
                sendProgress(request, done, total);
                send("DOWNLOADED", request);
            } else {
                part.delete();
                sendError(request, "Cannot write " + target);
            }
        } catch (IOException e) {
            // A failed connection or read removes the partial file and leaves the target as it
            // was.
            part.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent result = result("PROGRESS", request);
        result.putExtra(EXTRA + "PROGRESS_BYTES", done);
        result.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void sendError(Intent request, String message) {
        Intent result = result("ERROR", request);
        result.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void send(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(name, request));
    }

    private static Intent result(String name, Intent request) {
        Intent result = new Intent(BROADCAST + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can tell which uri and path a broadcast
        // is about.
        result.putExtras(request);
        return result;
    }
}
