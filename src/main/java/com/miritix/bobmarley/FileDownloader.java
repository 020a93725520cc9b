/*
 * onStartCommand runs on the UI thread. It records each new request as a Download in a map keyed
 * by address and submits it to a single-thread executor. Download.run works on the worker thread:
 * it sends DOWNLOADING, calls download(), posts the map removal back to the UI thread, then sends
 * the result. A cancel from the UI thread sets a volatile flag and disconnects the live connection
 * under the Download's lock. Whenever the map becomes empty, stopIfIdle stops the service.
 */
package com.miritix.bobmarley;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time in the order they come. The file
 * is written to TO_PATH plus ".part" and renamed to TO_PATH once complete, so TO_PATH only ever
 * holds a whole download; with OVERWRITE false an existing TO_PATH counts as downloaded already.
 * It broadcasts DOWNLOADING when a download starts, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) while
 * it runs, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); each broadcast carries the
 * request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...). A
 * response that is not 2xx or whose content type is in UNACCEPTABLE_MIME_TYPES (an HTML error
 * page) is an ERROR. The CANCEL action is handled as it comes, not behind the running download:
 * it stops a queued or running download of FROM_URI, and answers CANCELLED for one it does not
 * hold.
 */
public class FileDownloader extends Service {
    /**
     * Every broadcast action is this prefix plus a result word, e.g. the prefix plus "PROGRESS".
     */
    private static final String BROADCAST = "com.miritix.bobmarley.FileDownloader.broadcast.";
    /**
     * The least time between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * With one thread, requests run one after another in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Queued and running downloads by address. Used on the UI thread only. */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * Brings map changes back to the UI thread, because downloads is only touched there.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Given to stopSelf(int), which stops the service only when no newer start has come in.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // May be null. A download request without it is ignored below.
        String from = intent.getStringExtra("com.miritix.bobmarley.extra.FROM_URI");
        if ("com.miritix.bobmarley.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(from);
            if (download == null) {
                // Answers with the cancel intent's own extras, so the sender still hears back
                // about an address that is not held.
                broadcast(new Intent(BROADCAST + "CANCELLED").putExtras(intent));
            } else {
                // The flag is set and the connection closed first, so a download already running
                // stops reading even though future.cancel(false) does not interrupt it.
                download.cancel();
                // A download that has not started is taken off the queue here; a running one
                // reports CANCELLED once its connection is closed.
                if (download.future.cancel(false)) {
                    downloads.remove(from);
                    broadcast(new Intent(BROADCAST + "CANCELLED").putExtras(download.request));
                }
            }
            // When the cancelled download is still running, the map is not empty yet, and the
            // worker's posted removal stops the service later.
            stopIfIdle();
        } else if (from != null && !downloads.containsKey(from)) {
            Download download = new Download(intent);
            downloads.put(from, download);
            // future is set after submit, but it is only read by a later cancel on this same UI
            // thread, so it is always set by then.
            download.future = executor.submit(download);
        }
        // The system does not restart the service with these intents if its process is killed, so
        // requests still queued at that point are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Download download : downloads.values()) {
            download.cancel();
        }
        // Drops the tasks that have not started and interrupts the running one; tasks that never
        // start send no broadcast.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private void broadcast(Intent intent) {
        // An intent only matches filters that list all of its categories, so receivers must
        // declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * One request. It runs on the executor thread while cancel comes from the UI thread.
     */
    private final class Download implements Runnable {
        /**
         * Its extras are copied into every broadcast for this download.
         */
        final Intent request;
        Future<?> future;
        /**
         * Written on the UI thread and read in the worker's read loop, hence volatile.
         */
        private volatile boolean cancelled;
        /** Guarded by this. */
        private HttpURLConnection connection;
        /**
         * Only written and read on the worker thread.
         */
        private String errorMessage;

        Download(Intent request) {
            this.request = request;
        }

        /** Closing the connection ends a read that waits for the server. */
        synchronized void cancel() {
            cancelled = true;
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            // Sent even when the file already exists or the download turns out to be cancelled at
            // once.
            broadcast(new Intent(BROADCAST + "DOWNLOADING").putExtras(request));
            String result = download();
            final String from = request.getStringExtra("com.miritix.bobmarley.extra.FROM_URI");
            // Forgotten before the result goes out, so a request sent on that result is not
            // taken for this one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloads.remove(from);
                    stopIfIdle();
                }
            });
            Intent intent = new Intent(BROADCAST + result).putExtras(request);
            if (errorMessage != null) {
                intent.putExtra("com.miritix.bobmarley.extra.ERROR_MESSAGE", errorMessage);
            }
            broadcast(intent);
        }

        /**
         * @return DOWNLOADED, CANCELLED or ERROR (with errorMessage set)
         */
        private String download() {
            String from = request.getStringExtra("com.miritix.bobmarley.extra.FROM_URI");
            File file = new File(request.getStringExtra("com.miritix.bobmarley.extra.TO_PATH"));
            // An existing file with OVERWRITE unset returns DOWNLOADED without any network access.
            if (!request.getBooleanExtra("com.miritix.bobmarley.extra.OVERWRITE", false) && file.exists()) {
                return "DOWNLOADED";
            }
            File temp = new File(file.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(from).openConnection();
                // Checking the flag and publishing the connection under the same lock as cancel
                // means that either cancel finds the connection and disconnects it, or this code
                // sees the flag and returns.
                synchronized (this) {
                    if (cancelled) {
                        return "CANCELLED";
                    }
                    this.connection = connection;
                }
                // A server that stops sending makes a read throw after 30 s. The download is then
                // reported as ERROR, unless it was cancelled.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra("com.miritix.bobmarley.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // This call makes the connection. A code divided by 100 keeps its class, e.g. 204
                // gives 2 and passes, while 304 gives 3 and 404 gives 4, both reported as ERROR.
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    errorMessage = from + ": HTTP " + code;
                    return "ERROR";
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(
                        "com.miritix.bobmarley.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    // For example, "Text/HTML; charset=UTF-8" becomes "text/html". The refused
                    // list is matched exactly, so its entries must be lowercase and carry no
                    // parameters.
                    type = type.split(";")[0].trim().toLowerCase(Locale.US);
                    if (refused.contains(type)) {
                        errorMessage = from + ": " + type;
                        return "ERROR";
                    }
                }
                // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
                // as it stands.
                long total = connection.getContentLengthLong();
                // The result of mkdirs is not checked. A directory that cannot be made shows up as
                // an IOException when the temp file is opened, which gives ERROR.
                file.getParentFile().mkdirs();
                long done = 0;
                long lastProgress = System.currentTimeMillis();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read. A read that is blocked waiting is
                    // ended by cancel's disconnect, which surfaces as an IOException below.
                    while (!cancelled && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        done += count;
                        // Progress is reported at most every 500 ms, and no sooner than 500 ms
                        // after the connection opens. The bytes read after the last report are
                        // never sent as PROGRESS; DOWNLOADED follows instead.
                        if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL) {
                            lastProgress = System.currentTimeMillis();
                            broadcast(new Intent(BROADCAST + "PROGRESS").putExtras(request)
                                    .putExtra("com.miritix.bobmarley.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.miritix.bobmarley.extra.TOTAL_BYTES", total));
                        }
                    }
                }
                if (cancelled) {
                    // The partial .part file is removed, so a cancelled download leaves no file
                    // behind.
                    temp.delete();
                    return "CANCELLED";
                }
                if (!temp.renameTo(file)) {
                    temp.delete();
                    errorMessage = "Unable to write " + file;
                    return "ERROR";
                }
                return "DOWNLOADED";
            } catch (IOException e) {
                // This also runs when the failure came before the temp file existed, in which case
                // delete simply returns false.
                temp.delete();
                // A disconnect made by cancel also lands here, so the flag decides whether the
                // result is CANCELLED or ERROR.
                if (cancelled) {
                    return "CANCELLED";
                }
                errorMessage = from + ": " + e;
                return "ERROR";
            } finally {
                // This runs on every return, including the early ones for an HTTP error or a
                // refused type.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
