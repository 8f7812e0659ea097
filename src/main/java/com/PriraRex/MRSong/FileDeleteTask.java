/*
 * Deletes one file on an AsyncTask worker thread and hands the result to an optional callback on
 * the main thread.
 */
package com.PriraRex.MRSong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * True when the file is gone afterwards.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; more paths are ignored.
        File file = new File(paths[0]);
        // A failed delete still counts as success when the file is absent, for example when it
        // never existed.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
