package com.velmelor.eggyok;

/**
 * Hears the tag read from a track's file; null when the file has none.
 */
interface TrackInfoListener {
    /**
     * trackInfo is null when the file carries no ID3v1 tag.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
