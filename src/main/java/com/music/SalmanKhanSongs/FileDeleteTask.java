/*
 * Deletes the given paths on a background thread and gives the listener, on the main thread, true
 * only if every path is gone afterwards, whether it was removed now or was already missing.
 */
package com.music.SalmanKhanSongs;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports whether none of them is left. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already absent counts as success, and &= still runs delete for every
            // later path after a failure; an empty argument list yields true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleteResult(success);
    }
}
