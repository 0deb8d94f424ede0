package com.velmelor.eggyok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME that KEY has been downloaded to PATH, for a
 * download that finished after the service moved to another cache file. Answers SAVED or ERROR
 * with all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.enterForeground(this);
        String filename = intent.getStringExtra("com.velmelor.eggyok.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velmelor.eggyok.extra.KEY");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so its status listener, if any, hears the new
            // state.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    // A map read from the file is not registered.
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: start an empty map, so the first update creates it.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // The flag is set with the path, so isCached holds for key once it is saved.
            map.setPath(key, intent.getStringExtra("com.velmelor.eggyok.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.velmelor.eggyok.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
