/*
 * Downloads files over HTTP, one thread per source URL, and reports each stage by local broadcast.
 * onStartCommand either flags a running download as cancelled or, when that URL is not already
 * running, registers a cancel flag and starts a thread. download checks the flag between reads.
 * When a download finishes, it removes its entry and stops the service once no download is left.
 * Every broadcast carries a copy of the request's extras.
 */
package com.miritix.dipdoundoun;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Started service that downloads FROM_URI to TO_PATH over HTTP, each on its own thread, refusing
 * the UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR, each with the request's extras (AUDIO_CACHE_FILENAME among them). Its CANCEL action stops
 * the running download of FROM_URI.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.miritix.dipdoundoun.extra.";
    private static final String BROADCAST = "com.miritix.dipdoundoun.FileDownloader.broadcast.";

    /**
     * Maps each source URL to its cancel flag. The main thread adds and flags entries; each
     * download thread reads its own flag and removes its own entry.
     */
    private final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.miritix.dipdoundoun.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel for a URL that is not running, or one with no FROM_URI, does nothing.
            AtomicBoolean cancelled = from == null ? null : running.get(from);
            if (cancelled != null) {
                cancelled.set(true);
            }
        }
        else if (from != null && !running.containsKey(from)) {
            // A second start for a URL that is already downloading is ignored and sends no
            // broadcast.
            final AtomicBoolean cancelled = new AtomicBoolean();
            running.put(from, cancelled);
            new Thread() {
                @Override
                public void run() {
                    download(intent, cancelled);
                }
            }.start();
        }
        return START_NOT_STICKY;
    }

    /** A result broadcast that echoes the request's extras. */
    private Intent result(Intent request, String action) {
        // putExtras copies all of the request's extras, so a receiver can match a result to its
        // download by FROM_URI or AUDIO_CACHE_FILENAME.
        return new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void download(Intent request, AtomicBoolean cancelled) {
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        File to = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Any final status other than 200 ends as ERROR before any DOWNLOADING broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(from + ": HTTP " + connection.getResponseCode());
            }
            // Keeps the bare lower-case MIME type, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing header becomes the string "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException(from + ": refused content type " + type);
            }
            send(result(request, "DOWNLOADING"));
            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
            // carries -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                // The flag is checked after each read, so a cancel drops the chunk just read and
                // ends the copy. The streams are closed before the file is deleted below.
                for (int n; (n = in.read(buffer)) > 0 && !cancelled.get(); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // lastReport starts at 0, so the first chunk is always reported. After that
                    // there is at most one PROGRESS every 500 ms, so the last bytes may go
                    // unreported before DOWNLOADED.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        send(result(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled.get()) {
                // A cancelled download leaves no partial file behind.
                to.delete();
                send(result(request, "CANCELLED"));
            }
            else {
                send(result(request, "DOWNLOADED"));
            }
        }
        catch (IOException e) {
            // When the failure comes before any write (for example on a non-200 status), this
            // removes whatever already sat at TO_PATH.
            to.delete();
            send(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Removing the entry in finally lets the URL be started again after any outcome. The
            // service stops only when the last running download ends.
            running.remove(from);
            if (running.isEmpty()) {
                stopSelf();
            }
        }
    }
}
