package com.melvetia.lagu_rohani_terbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on the main thread. A file that is
 * already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths at all gives true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted; one failed delete makes the result false, but
            // later paths are still tried.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // callback may be null when no one needs the result.
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
