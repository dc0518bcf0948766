/*
 * Handles one request per intent on the IntentService worker thread: onHandleIntent reads the
 * item, asset folder and sound type from extras, and setSound does the work. setSound picks a
 * public directory and a MediaStore flag from the type, then builds the entry's values. From
 * Android Q it inserts the entry first and writes through its stream. Before Q it writes the file
 * first and then inserts an entry pointing at it. Either way copy streams the bytes and closes
 * both ends, and the new entry becomes the system default for that type.
 */
package com.music.SalmanKhanSongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to external storage, adds it to MediaStore and makes it the default ringtone,
 * notification sound or alarm sound; replies RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra this service reads and of both actions it broadcasts, so senders and
     * receivers must use the same string.
     */
    private static final String PREFIX = "com.music.SalmanKhanSongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, and setSound also treats any value other
        // than notification or alarm as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean done;
        try {
            done = setSound(item, folder, type);
        } catch (IOException e) {
            // Only IOException becomes an ERROR broadcast; any other exception leaves
            // onHandleIntent without sending anything.
            done = false;
        }
        // The result goes out as a local broadcast, so only receivers registered in this process
        // hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR")));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // The directory and the flag are chosen together, so the file's folder and its MediaStore
        // kind always match the type passed to setActualDefaultRingtoneUri.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }

        // For an item uri of "tones/song.mp3" the name is "song.mp3". It serves as the file name
        // and as the title when the item has none.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Sets only the chosen flag true and marks the entry as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        values.put(flag, true);

        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore places the file in the public directory and opens it for writing.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(collection, values);
            // A null insert returns false, which becomes an ERROR broadcast without any exception.
            if (uri == null) {
                return false;
            }
            try {
                copy(item, folder, resolver.openOutputStream(uri));
            } catch (IOException e) {
                // Removes the half-written entry before rethrowing, so a failed copy leaves no
                // broken sound in MediaStore.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked. If the directory is still missing, the
            // FileOutputStream below throws an IOException, which ends as ERROR.
            dir.mkdirs();
            File file = new File(dir, name);
            // MediaStore holds a path once: an earlier entry for this file is replaced.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            // The file is written before the insert, so the DATA column always names a complete
            // file.
            copy(item, folder, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(collection, values);
            if (uri == null) {
                return false;
            }
        }
        // Reached only after both the insert and the copy succeeded.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** Copies the track's audio (the asset at folder/uri, or the remote file) to target. */
    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        // Try-with-resources closes the passed-in target too, so callers never close it
        // themselves. For an asset, folder "sounds" and uri "a.mp3" open "sounds/a.mp3", and an
        // empty folder opens the uri alone. Any other item is opened as a URL.
        try (OutputStream out = target;
             InputStream in = item.isAsset()
                     ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                     : new URL(item.uri).openStream()) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the input.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
