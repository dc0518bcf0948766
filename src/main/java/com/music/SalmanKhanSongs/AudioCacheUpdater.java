/*
 * Marks one finished download in a cache index file other than the service's current one, then
 * saves that file. The index comes from AudioCacheService's registry when it is in memory,
 * otherwise from disk, and a missing file starts a fresh map. The outcome is reported by a local
 * broadcast.
 */
package com.music.SalmanKhanSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as DOWNLOADED in another cache file than AudioCacheService's current one
 * (AUDIO_CACHE_FILENAME) and saves that file; reports SAVED (with the request's extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.music.SalmanKhanSongs.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 3, separate from the player's 1 and the saver's 2, so the three foreground
        // notifications do not replace one another.
        startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            // Using the registered map means holders of that in-memory instance see the update
            // too.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No saved file yet: a new empty index with the default size and no delete
                    // callback.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path first, then the availability flag, then DOWNLOADED. Each call creates the item
            // if absent and may evict older items.
            map.setCachePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException | ClassNotFoundException e) {
            // A failed read, an unreadable class, or a failed write or rename all report ERROR.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.music.SalmanKhanSongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras (KEY, PATH, file name) are echoed, so receivers can tell which
        // download the result concerns.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
