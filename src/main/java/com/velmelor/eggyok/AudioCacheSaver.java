/*
 * Saves a registered audio cache map to its file in app-private storage, on a worker thread.
 * onHandleIntent first enters the foreground, looks the map up with AudioCacheService.findCache,
 * writes it with write() and reports SAVED or ERROR in a local broadcast that carries FILENAME.
 * enterForeground and write are static and are also called by AudioCacheUpdater.
 */
package com.velmelor.eggyok;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to that file in the application's files folder,
 * and answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a service started with startForegroundService in the foreground, as it must. */
    static void enterForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        // Builds a minimal notification on channel audio_cache with only a small icon; the same
        // notification id serves every service that calls this.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file, and try-with-resources closes
        // and flushes the writer even if map.write throws.
        try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, MODE_PRIVATE),
                StandardCharsets.UTF_8)) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground(this);
        String filename = intent.getStringExtra("com.velmelor.eggyok.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // ERROR stays the result when no map is registered under filename or when the write fails.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.velmelor.eggyok.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velmelor.eggyok.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
