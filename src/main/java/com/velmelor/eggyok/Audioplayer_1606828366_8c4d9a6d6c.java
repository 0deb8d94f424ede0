/*
 * Player screen built on PlaylistActivity that ties it to
 * Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager, forwarding each override to it. Lookup
 * results reach showTrackInfo through this screen's result listener. The info and not-found
 * callbacks set the info fields and showingInfo, then call updateInfoText, which formats them into
 * infoText.
 */
package com.velmelor.eggyok;

import android.content.Intent;

/**
 * A player screen for the playlist of Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager, with
 * each track's title, artist, album, comment and genre on a tap.
 */
public class Audioplayer_1606828366_8c4d9a6d6c extends PlaylistActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    /**
     * Always set to an empty string by the callbacks shown.
     */
    String infoComment;
    String infoPath;
    boolean showingInfo;

    public Audioplayer_1606828366_8c4d9a6d6c() {
        super("Audioplayer_1606828366_8c4d9a6d6c.playlist");
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606828366_8c4d9a6d6c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLookup.AudioResultListener createResultListener(AudioItem item) {
        return new Audioplayer_1606828366_8c4d9a6d6c_TrackResultListener(this, item);
    }

    void showTrackInfo(AudioItem item, TrackResult result) {
        // The three handlers cover found info, a track not found and a failed lookup;
        // postTrackInfo chooses among them.
        postTrackInfo(result, new Audioplayer_1606828366_8c4d9a6d6c_TrackInfoListener(this, item),
                new Audioplayer_1606828366_8c4d9a6d6c_TrackNotFound(this, item), new Audioplayer_1606828366_8c4d9a6d6c_TrackInfoFailed(this));
    }

    void updateInfoText() {
        // Arguments follow the string's order, with comment before genre, unlike the order of the
        // fields.
        infoText = withErrorMessage(getString(R.string.track_info_with_comment,
                infoTitle, infoArtist, infoAlbum, infoComment, infoGenre, infoPath));
    }
}
