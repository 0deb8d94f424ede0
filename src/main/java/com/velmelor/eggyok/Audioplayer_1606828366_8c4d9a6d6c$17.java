package com.velmelor.eggyok;

final class Audioplayer_1606828366_8c4d9a6d6c$17
    implements TrackInfoListener
{

    final Audioplayer_1606828366_8c4d9a6d6c this$0;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this$0.removeDialog(3);
        Audioplayer_1606828366_8c4d9a6d6c.access$5300(this$0);
        this$0.infoTitle = audioItem.title;
        // With no track info the artist, album and genre fields are set to empty strings rather
        // than left with another track's values.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = audioItem.path;
        Audioplayer_1606828366_8c4d9a6d6c.access$5100(this$0);
        this$0.showingInfo = true;
        Audioplayer_1606828366_8c4d9a6d6c.access$5500(this$0);
        // showingInfo is set to true before the dialog is shown.
        this$0.showDialog(2);
    }

    Audioplayer_1606828366_8c4d9a6d6c$17(Audioplayer_1606828366_8c4d9a6d6c audioplayer_1606828366_8c4d9a6d6c, AudioItem audioitem)
    {
        this$0 = audioplayer_1606828366_8c4d9a6d6c;
        audioItem = audioitem;
    }
}
