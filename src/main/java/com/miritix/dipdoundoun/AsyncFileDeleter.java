/*
 * AsyncTask that deletes the single path passed to execute on a background thread and hands
 * File.delete's result to the callback on the main thread. Only paths[0] is used; delete gives
 * false for a file that is absent or could not be removed.
 */
package com.miritix.dipdoundoun;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result to its callback on the main thread.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    /** Told whether the file was deleted. */
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
