package com.music.SalmanKhanSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache index registered with AudioCacheService under FILENAME to that file in the app's files directory,
 * and reports SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    // AudioService's player notification is 1; the updater takes this id + 1.
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent("com.music.SalmanKhanSongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.music.SalmanKhanSongs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes map to filename through a temporary file, holding the map's lock. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        String temp = filename + ".tmp";
        synchronized (map) {
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(temp, Context.MODE_PRIVATE))) {
                out.writeObject(map);
            }
        }
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Cannot rename " + temp);
        }
    }

    /** The quiet notification a cache foreground service shows, on AudioCacheService's channel. */
    static android.app.Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }
}
