/*
 * Player screen built on PlaylistActivity that ties it to
 * Audioplayer_1606828099_8485804dc0_PlaylistManager: each override forwards to that manager, and
 * createResultListener and showTrackInfo plug in this screen's own callback classes. Those
 * callbacks fill the six info fields and infoShown, then call updateInfoText, which formats them
 * into infoText.
 */
package com.velmelor.eggyok;

import android.content.Intent;

/**
 * The launcher screen: the playlist of Audioplayer_1606828099_8485804dc0_PlaylistManager, with
 * each track's title, artist, album, year and genre on a tap.
 */
public class Audioplayer_1606828099_8485804dc0 extends PlaylistActivity {
    /**
     * Written by the track callbacks just before updateInfoText reads them.
     */
    String title;
    String artist;
    String album;
    String year;
    String genre;
    String path;
    boolean infoShown;

    public Audioplayer_1606828099_8485804dc0() {
        super("Audioplayer_1606828099_8485804dc0.playlist");
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1606828099_8485804dc0_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1606828099_8485804dc0_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1606828099_8485804dc0_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606828099_8485804dc0_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLookup.AudioResultListener createResultListener(AudioItem item) {
        return new Audioplayer_1606828099_8485804dc0_TrackResultListener(this, item);
    }

    void showTrackInfo(AudioItem item, TrackResult result) {
        // postTrackInfo gets three handlers, for found info, for a track that is not found and for
        // a failed lookup, and decides which to run.
        postTrackInfo(result, new Audioplayer_1606828099_8485804dc0_TrackInfoListener(this, item),
                new Audioplayer_1606828099_8485804dc0_TrackNotFound(this, item), new Audioplayer_1606828099_8485804dc0_TrackInfoFailed(this));
    }

    void updateInfoText() {
        // Arguments follow the string's order: title, artist, album, year, genre, path.
        infoText = withErrorMessage(getString(R.string.track_info_with_year,
                title, artist, album, year, genre, path));
    }
}
