package com.velmelor.eggyok;

import android.content.Intent;

/**
 * The launcher screen: the playlist of Audioplayer_1606828099_8485804dc0_PlaylistManager, with
 * each track's title, artist, album, year and genre on a tap.
 */
public class Audioplayer_1606828099_8485804dc0 extends PlaylistActivity {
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
        return new Audioplayer_1606828099_8485804dc0$16(this, item);
    }

    static void access$3300(Audioplayer_1606828099_8485804dc0 owner, AudioItem item, TrackResult result) {
        owner.postTrackInfo(result, new Audioplayer_1606828099_8485804dc0$17(owner, item),
                new Audioplayer_1606828099_8485804dc0$18(owner, item), new Audioplayer_1606828099_8485804dc0$19(owner));
    }

    static void access$5100(Audioplayer_1606828099_8485804dc0 owner) {
        owner.infoText = owner.withErrorMessage(owner.getString(R.string.track_info_with_year,
                owner.title, owner.artist, owner.album, owner.year, owner.genre, owner.path));
    }

    static void access$5300(Audioplayer_1606828099_8485804dc0 owner) {
        owner.endLookup();
    }

    static void access$5500(Audioplayer_1606828099_8485804dc0 owner) {
        owner.removeDialog(2);
    }
}
