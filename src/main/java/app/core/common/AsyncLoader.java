/*
 * Runs a task in three phases. execute calls onPreExecute on the caller's thread and queues
 * doInBackground on the shared executor. It then posts onPostExecute, or onCancelled after cancel,
 * to the main looper and only then marks the task FINISHED.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A task in the manner of AsyncTask: onPreExecute on the calling (main) thread, doInBackground on
 * the executor, then onPostExecute back on the main thread.
 */
public abstract class AsyncLoader<Params, Progress, Result> {
    public enum Status { PENDING, RUNNING, FINISHED }

    /** Runs the background parts one after another, as AsyncTask does by default. */
    public static Executor executor = Executors.newSingleThreadExecutor();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Status status = Status.PENDING;
    private volatile boolean cancelled;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled() {
    }

    public final Status getStatus() {
        return status;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Only sets the flag, and nothing is interrupted: a running doInBackground still finishes,
        // but its result is dropped and onCancelled runs instead of onPostExecute.
        cancelled = true;
        return true;
    }

    @SafeVarargs
    public final AsyncLoader<Params, Progress, Result> execute(Params... params) {
        // Single use: a second execute throws, even after the task has FINISHED.
        if (status != Status.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        status = Status.RUNNING;
        onPreExecute();
        executor.execute(() -> {
            // A task cancelled before its background step starts skips doInBackground and passes
            // null along.
            Result result = cancelled ? null : doInBackground(params);
            mainHandler.post(() -> {
                if (cancelled) {
                    onCancelled();
                } else {
                    onPostExecute(result);
                }
                // Status turns FINISHED only after the callback has run on the main thread.
                status = Status.FINISHED;
            });
        });
        return this;
    }
}
