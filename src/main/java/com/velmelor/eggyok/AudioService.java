package com.velmelor.eggyok;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the playlists that the PlaylistManager services have loaded or expanded, by playlist id,
 * for the screens that show them.
 */
final class AudioService {
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    private AudioService() {
    }

    /**
     * playlist.id must not be null, since ConcurrentHashMap rejects null keys.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }

    /** Returns the playlist last loaded or expanded under id, or null if there is none. */
    static Playlist getPlaylist(String id) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return id == null ? null : playlists.get(id);
    }
}
