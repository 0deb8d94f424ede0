package com.velmelor.eggyok;

/**
 * The no-info callback: the dialog names the item but shows no metadata.
 */
final class Audioplayer_1606828366_8c4d9a6d6c_TrackNotFound
    implements Runnable
{

    final Audioplayer_1606828366_8c4d9a6d6c owner;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        // As in the success callback, but every metadata field except title and path is blank, and
        // dialog 2 is removed before the fields are set rather than after.
        owner.removeDialog(3);
        owner.endLookup();
        owner.removeDialog(2);
        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = audioItem.path;
        // Called after every field is set, including the blank comment, since it reads them all.
        owner.updateInfoText();
        owner.showingInfo = true;
        // The dialog is still shown, holding only the title and path.
        owner.showDialog(2);
    }

    Audioplayer_1606828366_8c4d9a6d6c_TrackNotFound(Audioplayer_1606828366_8c4d9a6d6c audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        audioItem = audioitem;
    }
}
