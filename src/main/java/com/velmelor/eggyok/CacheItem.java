package com.velmelor.eggyok;

/**
 * What the audio cache knows of one URL: where its file is, the state of its download, whether
 * the file is in the cache (flag) and the download's progress.
 */
public final class CacheItem {
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty, not null, means no file; callers test its length.
     */
    public String path = "";
    public CacheItemState state = CacheItemState.READY;
    public boolean flag;
    public int progress;

    /** An item for a URL the cache does not track. */
    public static CacheItem empty() {
        // A new object each time, so changing it changes no map.
        return new CacheItem();
    }
}
