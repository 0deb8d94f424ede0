/*
 * Receives the track info for one captured item. It removes dialog 3, ends the lookup and takes
 * title and path from the item and artist, album and genre from the info. It then rebuilds the
 * text and reopens dialog 2.
 */
package com.velmelor.eggyok;

final class Audioplayer_1606828366_8c4d9a6d6c_TrackInfoListener
    implements TrackInfoListener
{

    final Audioplayer_1606828366_8c4d9a6d6c owner;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.endLookup();
        owner.infoTitle = audioItem.title;
        // A null info still shows the dialog, with artist, album and genre blank.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = audioItem.path;
        owner.updateInfoText();
        owner.showingInfo = true;
        // Removing dialog 2 before showing it again makes it show the new text.
        owner.removeDialog(2);
        owner.showDialog(2);
    }

    Audioplayer_1606828366_8c4d9a6d6c_TrackInfoListener(Audioplayer_1606828366_8c4d9a6d6c audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        audioItem = audioitem;
    }
}
