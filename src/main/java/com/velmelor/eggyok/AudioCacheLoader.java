/*
 * Loads a saved audio cache file on a worker thread and hands it to AudioCacheService.
 * onHandleIntent takes the FILENAME extra and parses that file through read() into a fresh map
 * sized by the default cache size. It registers the map under the same name and reports the
 * outcome in a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.velmelor.eggyok;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file FILENAME from the application's files folder into a new map, registers it
 * under that name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Opens the file as UTF-8 text and lets AudioCacheMap.read parse it into a map with no delete
     * listener. A missing file surfaces as FileNotFoundException, which callers can tell apart
     * from other read failures.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename),
                StandardCharsets.UTF_8))) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velmelor.eggyok.extra.FILENAME");
        String result;
        try {
            // The map is registered only if read succeeds; on any IOException nothing is
            // registered.
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.velmelor.eggyok.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velmelor.eggyok.extra.FILENAME", filename);
        // MERGE_AND_DELETE is not used here, only passed back for the receiver, and is false when
        // absent.
        broadcast.putExtra("com.velmelor.eggyok.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.velmelor.eggyok.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
