/*
 * Downloads FROM_URI to TO_PATH on a worker thread. As an IntentService it handles queued requests
 * one after another. A cancel intent is recorded as soon as it arrives by onStartCommand on the
 * main thread. onHandleIntent checks that record against the request's TIMESTAMP before it starts
 * and again after each buffer it reads. Progress and outcomes go out as local broadcasts:
 * DOWNLOADING, PROGRESS, CANCELLED, DOWNLOADED or ERROR.
 */
package com.velmelor.eggyok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, writing to the partial path
 * until the download completes. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    /** Appended to TO_PATH to name the file written while the download runs. */
    static final String PARTIAL_SUFFIX = ".part";

    private static final String ACTION_CANCEL = "com.velmelor.eggyok.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.velmelor.eggyok.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.velmelor.eggyok.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.velmelor.eggyok.extra.TIMESTAMP";

    /** The time of the latest cancel request for each URL; it ends downloads requested before it. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, since onHandleIntent() would reach it only after the
        // download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null) {
                // A cancel without TIMESTAMP uses the current time, so it ends every request for
                // that URL stamped up to now.
                cancelTimes.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent still joins the queue, where onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as time 0, so any recorded cancel for its URL stops
        // it. Example: a cancel at 1000 stops requests stamped 1000 or earlier but not one stamped
        // 1001.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries every extra of the request, so receivers can match each broadcast to its
        // request.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        broadcastManager.sendBroadcast(broadcastIntent(request, name));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = broadcastIntent(request, "ERROR");
        intent.putExtra("com.velmelor.eggyok.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED");
            return;
        }
        String toPath = request.getStringExtra("com.velmelor.eggyok.extra.TO_PATH");
        File file = new File(toPath);
        File partial = new File(toPath + PARTIAL_SUFFIX);
        // Without OVERWRITE an existing target is left alone, and this ERROR goes out with no
        // DOWNLOADING broadcast before it.
        if (file.exists() && !request.getBooleanExtra("com.velmelor.eggyok.extra.OVERWRITE", false)) {
            broadcastError(request, "File already exists: " + toPath);
            return;
        }

        broadcast(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra("com.velmelor.eggyok.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status outside 200 to 299 becomes an
            // IOException and so an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra("com.velmelor.eggyok.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type: " + type);
            }

            // -1 when the server sends no length; the length check after the loop is then skipped.
            long total = connection.getContentLengthLong();
            long done = 0;
            // FileOutputStream truncates any partial file left from an earlier attempt, so each
            // attempt writes from byte 0.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    // A cancel takes effect the next time a read returns, and the bytes of that
                    // read are not written.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS broadcast for each buffer written, giving the bytes so far and
                    // the total (-1 if unknown).
                    Intent progress = broadcastIntent(request, "PROGRESS");
                    progress.putExtra("com.velmelor.eggyok.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.velmelor.eggyok.extra.TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            // The streams are closed by this point, so the partial file can be deleted or renamed.
            if (cancelled) {
                partial.delete();
                broadcast(request, "CANCELLED");
            } else if (total >= 0 && done != total) {
                throw new IOException("Download ended after " + done + " of " + total + " bytes");
            } else if (partial.renameTo(file)) {
                broadcast(request, "DOWNLOADED");
            } else {
                throw new IOException("Unable to move the download to " + toPath);
            }
        } catch (IOException e) {
            // Any failure, including the checks above, deletes the partial file; ERROR carries the
            // exception's message or, if it has none, its toString.
            partial.delete();
            broadcastError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including cancel and error.
                connection.disconnect();
            }
        }
    }
}
