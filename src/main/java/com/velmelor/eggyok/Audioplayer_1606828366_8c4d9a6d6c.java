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
        return new Audioplayer_1606828366_8c4d9a6d6c$16(this, item);
    }

    static void access$3300(Audioplayer_1606828366_8c4d9a6d6c owner, AudioItem item, TrackResult result) {
        owner.postTrackInfo(result, new Audioplayer_1606828366_8c4d9a6d6c$17(owner, item),
                new Audioplayer_1606828366_8c4d9a6d6c$18(owner, item), new Audioplayer_1606828366_8c4d9a6d6c$19(owner));
    }

    static void access$5100(Audioplayer_1606828366_8c4d9a6d6c owner) {
        owner.infoText = owner.withErrorMessage(owner.getString(R.string.track_info_with_comment,
                owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoComment, owner.infoGenre, owner.infoPath));
    }

    static void access$5300(Audioplayer_1606828366_8c4d9a6d6c owner) {
        owner.endLookup();
    }

    static void access$5500(Audioplayer_1606828366_8c4d9a6d6c owner) {
        owner.removeDialog(2);
    }
}
