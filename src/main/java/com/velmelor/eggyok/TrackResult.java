package com.velmelor.eggyok;

import java.io.File;

/**
 * What a TrackLookup found for an audio item: its file.
 */
final class TrackResult {
    /**
     * TrackLookup makes one only for a file that exists and is readable.
     */
    final File file;

    TrackResult(File file) {
        this.file = file;
    }
}
