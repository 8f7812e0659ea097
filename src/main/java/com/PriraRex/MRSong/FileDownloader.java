/*
 * Downloads one URL per queued request on the IntentService worker thread. Data goes into a
 * ".part" file beside TO_PATH, which is renamed to TO_PATH only after a complete download.
 * Cancelling works through the concurrent set cancelled: onStartCommand records a CANCEL's URI as
 * it arrives, and a running download checks the set between reads. The same CANCEL intent is also
 * queued, and it removes the URI when its turn comes. Results are local broadcasts named by the
 * BROADCAST prefix plus a status, and each carries all the extras of its request.
 */
package com.PriraRex.MRSong;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports as local broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's
 * extras (cache name, autoplay intent, ...). A CANCEL for a URI stops its running or queued
 * download.
 */
public class FileDownloader extends IntentService {

    /**
     * Package-private, so other classes in this package can build the cancel intent.
     */
    static final String ACTION_CANCEL = "com.PriraRex.MRSong.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.PriraRex.MRSong.FileDownloader.broadcast.";
    /**
     * PROGRESS is sent at most once per 500 ms of uptime.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * URIs whose CANCEL has arrived and not yet been handled in turn. A CANCEL is recorded when it
     * arrives, and dropped once the intents queued before it have been handled.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a running download on the
        // worker thread sees the URI right away.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.PriraRex.MRSong.extra.FROM_URI");
            if (uri != null) {
                cancelled.add(uri);
            }
        }
        // super queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra("com.PriraRex.MRSong.extra.FROM_URI");
        // A CANCEL reaches its turn only after every request queued before it has been handled.
        // Its URI is forgotten then, so a later request for the same URI downloads normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (uri != null) {
                cancelled.remove(uri);
            }
            return;
        }
        String path = intent.getStringExtra("com.PriraRex.MRSong.extra.TO_PATH");
        // Example: a download of "a" is queued, then a CANCEL for "a". The download is reported
        // CANCELLED without a connection, and the CANCEL then clears "a".
        if (cancelled.contains(uri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        File target = new File(path);
        // Writing to the part file means TO_PATH never holds a partial download.
        File partial = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.PriraRex.MRSong.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 is accepted; any other code, such as 206 or 404, becomes an ERROR with the
            // code and the URI.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + uri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.PriraRex.MRSong.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                for (String type : unacceptable) {
                    // Prefix match on the lower-cased content type, so the list entries must be
                    // lower case. Example: "text/html; charset=utf-8" matches "text/html".
                    if (contentType.toLowerCase().startsWith(type)) {
                        broadcastError(intent, "Unexpected " + contentType + " from " + uri);
                        return;
                    }
                }
            }
            // getContentLength is -1 when the length is unknown, and PROGRESS then carries -1 as
            // its total.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 lets the first chunk report progress at once.
            long lastReport = 0;
            boolean stopped = false;
            File dir = target.getParentFile();
            if (dir != null) {
                // If the directories cannot be made, opening the FileOutputStream fails and the
                // catch reports ERROR.
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked before each write, so a cancel stops the download within one buffer
                    // of 16384 bytes.
                    if (cancelled.contains(uri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // try-with-resources has closed both streams before the part file is deleted or
            // renamed.
            if (stopped) {
                partial.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            if (!partial.renameTo(target)) {
                // Turned into an IOException, so the catch deletes the part file and reports
                // ERROR.
                throw new IOException("Cannot write " + path);
            }
            broadcast(intent, "DOWNLOADED");
        }
        catch (IOException e) {
            partial.delete();
            // Any partial file is removed. A null exception message falls back to the exception's
            // toString.
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or content
                // type.
                connection.disconnect();
            }
        }
    }

    private Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Every category of the intent must appear in a receiver's IntentFilter, so receivers need
        // CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            // Copying the request's extras lets a receiver match a result to its request by
            // FROM_URI or its own extras.
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = result(request, "PROGRESS");
        // Both values are longs, so receivers must read them with getLongExtra.
        intent.putExtra("com.PriraRex.MRSong.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.PriraRex.MRSong.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra("com.PriraRex.MRSong.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
