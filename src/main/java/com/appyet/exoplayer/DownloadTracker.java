/*
 * Each download pairs a Transfer, the Runnable that streams the file on a shared thread pool, with
 * an ExoPlayer Download record read through getDownload and getDownloads. Both maps are keyed by
 * the media Uri and guarded by the downloads map's lock. The Transfer posts its state and byte
 * count through update, which refuses once pause or remove has marked it stopped. Resume starts a
 * fresh Transfer into the same file.
 */
package com.appyet.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.core.util.ErrorLogger;

/**
 * Downloads articles' media over HTTP into the app's storage (files/downloads/&lt;id&gt;.&lt;ext&gt;)
 * on a background thread, and tracks each download by its media address: state and progress.
 * A paused or failed download resumes from the start.
 */
public class DownloadTracker {
    /**
     * Shared by all trackers; the cached pool gives each concurrent download its own thread.
     */
    public static Executor executor = Executors.newCachedThreadPool();

    private final File folder;
    /**
     * Keeps start order for getDownloads. Records are replaced, never changed, since every update
     * builds a new Download.
     */
    private final Map<Uri, Download> downloads = new LinkedHashMap<>();
    /**
     * Keeps the file and stop flag of every tracked download, finished or stopped ones included,
     * so resume can reuse the file and remove can delete it.
     */
    private final Map<Uri, Transfer> transfers = new HashMap<>();

    public DownloadTracker(Context context) {
        folder = new File(context.getFilesDir(), "downloads");
    }

    public Download getDownload(String mediaUrl) {
        synchronized (downloads) {
            // Java locks are reentrant, so pause and remove can call this while holding the lock.
            return mediaUrl == null ? null : downloads.get(Uri.parse(mediaUrl));
        }
    }

    public Map<Uri, Download> getDownloads() {
        synchronized (downloads) {
            // Returns a copy, so callers can iterate while transfers keep replacing records.
            return new LinkedHashMap<>(downloads);
        }
    }

    /** The track chooser and renderers of a streamed download do not apply to one plain file. */
    public void download(FragmentManager fragmentManager, String id, String title, String mediaUrl, String extension, DefaultRenderersFactory renderersFactory) {
        // Only id, address and extension are used: id 42 with extension mp3 writes
        // files/downloads/42.mp3.
        start(new DownloadRequest(id, Uri.parse(mediaUrl), null), new File(folder, id + "." + extension));
    }

    public void pause(String mediaUrl) {
        synchronized (downloads) {
            Download download = getDownload(mediaUrl);
            // Only a queued or running download can be paused. The flag and the STOPPED record are
            // set under one lock, so the thread's next update sees the flag and cannot overwrite
            // STOPPED.
            if (download != null && (download.state == Download.STATE_QUEUED || download.state == Download.STATE_DOWNLOADING)) {
                transfers.get(download.request.uri).stopped = true;
                downloads.put(download.request.uri, new Download(download.request, Download.STATE_STOPPED, download.contentLength, download.bytesDownloaded));
            }
        }
    }

    public void resume(String mediaUrl) {
        Download download = getDownload(mediaUrl);
        if (download != null && (download.state == Download.STATE_STOPPED || download.state == Download.STATE_FAILED)) {
            // Restarts from byte 0: start puts a new Transfer and a QUEUED record in place of the
            // old ones.
            start(download.request, transfers.get(download.request.uri).file);
        }
    }

    public void remove(String mediaUrl) {
        synchronized (downloads) {
            Download download = getDownload(mediaUrl);
            if (download == null) {
                return;
            }
            // Stops the transfer, deletes its file and forgets both records, so a later
            // getDownload returns null.
            Transfer transfer = transfers.remove(download.request.uri);
            transfer.stopped = true;
            transfer.file.delete();
            downloads.remove(download.request.uri);
        }
    }

    private void start(DownloadRequest request, File file) {
        Transfer transfer = new Transfer(request, file);
        synchronized (downloads) {
            transfers.put(request.uri, transfer);
            // Put before the task runs, so readers see the download at once; a contentLength of -1
            // means not yet known.
            downloads.put(request.uri, new Download(request, Download.STATE_QUEUED, -1, 0));
        }
        executor.execute(transfer);
    }

    private final class Transfer implements Runnable {
        final DownloadRequest request;
        final File file;
        /**
         * Set by pause and remove under the downloads lock; update reads it under the same lock.
         */
        volatile boolean stopped;

        Transfer(DownloadRequest request, File file) {
            this.request = request;
            this.file = file;
        }

        @Override
        public void run() {
            long length = -1;
            long done = 0;
            HttpURLConnection connection = null;
            try {
                // Also catches a pause or remove that came while the transfer was queued,
                // returning before any connection is opened.
                if (!update(Download.STATE_DOWNLOADING, length, done)) {
                    return;
                }
                connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status but 200 counts as failure, e.g. a 404 throws and the catch
                    // records FAILED with 0 bytes.
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + request.uri);
                }
                // -1 when the server sends no length; the records then carry -1.
                length = connection.getContentLengthLong();
                // Creates files/downloads on first use; a still-missing folder makes
                // FileOutputStream throw an IOException.
                folder.mkdirs();
                // FileOutputStream truncates the file, which is why a resumed download starts
                // over.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        // Each chunk of up to 8 KB replaces the record with the new byte count. A
                        // false return means pause or remove came, and the streams close with no
                        // COMPLETED record.
                        if (!update(Download.STATE_DOWNLOADING, length, done)) {
                            return;
                        }
                    }
                }
                // If a stop came after the last chunk, this is refused and the STOPPED record
                // stays.
                update(Download.STATE_COMPLETED, length, done);
            } catch (IOException ex) {
                ErrorLogger.log(ex);
                // Refused too once stopped, so a pause or remove is not turned into FAILED by the
                // error it may cause.
                update(Download.STATE_FAILED, length, done);
            } finally {
                if (connection != null) {
                    // Runs on every path, including the early returns for a stop.
                    connection.disconnect();
                }
            }
        }

        private boolean update(int state, long length, long done) {
            synchronized (downloads) {
                // Checked under the lock pause holds while setting the flag and writing STOPPED,
                // so no record from this thread can land after that STOPPED one.
                if (stopped) {
                    return false;
                }
                downloads.put(request.uri, new Download(request, state, length, done));
                return true;
            }
        }
    }
}
