package com.velmelor.eggyok;

final class Audioplayer_1606828366_8c4d9a6d6c$16
    implements TrackLookup.AudioResultListener
{

    final Audioplayer_1606828366_8c4d9a6d6c this$0;
    final AudioItem audioItem;

    @Override
    public final void onTrackResult(TrackResult trackresult)
    {
        // Passes the outer instance, the captured item and the result to the outer class's
        // accessor.
        Audioplayer_1606828366_8c4d9a6d6c.access$3300(this$0, audioItem, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message; any other code is dropped without a trace.
        if (i == -3 || i == -1)
        {
            this$0.errorMessage = s;
        }
    }

    Audioplayer_1606828366_8c4d9a6d6c$16(Audioplayer_1606828366_8c4d9a6d6c audioplayer_1606828366_8c4d9a6d6c, AudioItem audioitem)
    {
        this$0 = audioplayer_1606828366_8c4d9a6d6c;
        audioItem = audioitem;
    }
}
