package com.velmelor.eggyok;

import java.io.File;

/**
 * Looks up the file of an audio item on a thread of its own. The listener hears an error first
 * where there is one (-1 file not found, -3 file unreadable), then the result, which is null
 * where nothing was found; a lookup cancelled before it reports ends with error -2 instead.
 */
final class TrackLookup extends Thread {
    interface AudioResultListener {
        void onError(String reason, int code);

        void onTrackResult(TrackResult result);
    }

    private final AudioItem item;
    private final AudioResultListener listener;
    private volatile boolean cancelled;

    TrackLookup(AudioItem item, AudioResultListener listener) {
        this.item = item;
        this.listener = listener;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        File file = new File(item.path);
        TrackResult result = null;
        if (!file.isFile()) {
            listener.onError("File not found: " + item.path, -1);
        } else if (!file.canRead()) {
            listener.onError("File unreadable: " + item.path, -3);
        } else {
            result = new TrackResult(file);
        }
        // This is checked only after the file tests. A cancelled lookup may still report -1 or -3
        // before -2, and never hears onTrackResult.
        if (cancelled) {
            listener.onError("Lookup cancelled", -2);
        } else {
            listener.onTrackResult(result);
        }
    }
}
