package com.music.SalmanKhanSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a saved cache index (a file in the app's files directory), registers it with AudioCacheService under its file
 * name and reports LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.SalmanKhanSongs.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.music.SalmanKhanSongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The index saved under filename by AudioCacheSaver. */
    static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(filename)))) {
            return (AudioCacheMap) in.readObject();
        }
    }
}
