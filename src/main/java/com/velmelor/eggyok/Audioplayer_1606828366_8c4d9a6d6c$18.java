package com.velmelor.eggyok;

final class Audioplayer_1606828366_8c4d9a6d6c$18
    implements Runnable
{

    final Audioplayer_1606828366_8c4d9a6d6c this$0;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        // As in the success callback, but every metadata field except title and path is blank, and
        // accessor 5500 runs before the fields are set rather than after.
        this$0.removeDialog(3);
        Audioplayer_1606828366_8c4d9a6d6c.access$5300(this$0);
        Audioplayer_1606828366_8c4d9a6d6c.access$5500(this$0);
        this$0.infoTitle = audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = audioItem.path;
        Audioplayer_1606828366_8c4d9a6d6c.access$5100(this$0);
        this$0.showingInfo = true;
        // The dialog is still shown, holding only the title and path.
        this$0.showDialog(2);
    }

    Audioplayer_1606828366_8c4d9a6d6c$18(Audioplayer_1606828366_8c4d9a6d6c audioplayer_1606828366_8c4d9a6d6c, AudioItem audioitem)
    {
        this$0 = audioplayer_1606828366_8c4d9a6d6c;
        audioItem = audioitem;
    }
}
