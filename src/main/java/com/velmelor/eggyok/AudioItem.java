package com.velmelor.eggyok;

/**
 * A track as the player screens hand it on: its title and the path of its local audio file.
 */
final class AudioItem {
    /**
     * Read by the info callbacks, which copy title and path into the dialog fields.
     */
    final String title;
    final String path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
