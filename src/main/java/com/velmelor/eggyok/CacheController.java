/*
 * Operations a client bound to the audio cache service calls: choosing or merging cache files,
 * reading and setting the item of each URL, and starting, cancelling or deleting downloads. The
 * item methods have the same names and arguments as the AudioCacheMap methods for the same work,
 * such as isCached and getPartialPath.
 */
package com.velmelor.eggyok;

import android.app.PendingIntent;

/**
 * The methods that a client bound to AudioCacheService calls on it.
 */
public interface CacheController {
    void mergeCache(String filename);

    void selectCache(String filename);

    CacheItem getItem(String url);

    boolean isTracked(String url);

    boolean isCached(String url);

    String getPath(String url);

    String getPartialPath(String url);

    String getCacheDirectory();

    void setItemState(String url, CacheItem.CacheItemState state);

    void setItemFlag(String url, boolean flag);

    void setItemProgress(String url, int progress);

    void setItemProgressState(String url, int progress, CacheItem.CacheItemState state);

    boolean downloadItem(String url);

    boolean download(String url, boolean replace, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String url);

    boolean deleteItem(String url);
}
