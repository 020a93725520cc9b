/*
 * Runs File.delete on a background thread and passes its boolean result to the listener on the UI
 * thread in onPostExecute.
 */
package com.miritix.bobmarley;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the UI thread whether it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface CompletionListener {
        void onComplete(boolean succeeded);
    }

    private final CompletionListener listener;

    FileDeleteTask(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. File.delete returns false when nothing was deleted, so a path
        // that does not exist is reported as a failure.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        listener.onComplete(succeeded);
    }
}
