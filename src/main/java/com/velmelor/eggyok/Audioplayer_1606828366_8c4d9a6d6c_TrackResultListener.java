/*
 * Relays a track lookup's outcome for one item to its owner screen: a result goes to showTrackInfo
 * together with the captured item.
 */
package com.velmelor.eggyok;

final class Audioplayer_1606828366_8c4d9a6d6c_TrackResultListener
    implements TrackLookup.AudioResultListener
{

    final Audioplayer_1606828366_8c4d9a6d6c owner;
    final AudioItem audioItem;

    @Override
    public final void onTrackResult(TrackResult trackresult)
    {
        // Hands the captured item and the result to the owner, which reads the track info.
        owner.showTrackInfo(audioItem, trackresult);
    }

    @Override
    public final void onError(String reason, int error)
    {
        // Only codes -1 and -3 store the reason in the owner's errorMessage; other codes have no
        // effect.
        if (error == -3 || error == -1)
        {
            owner.errorMessage = reason;
        }
    }

    Audioplayer_1606828366_8c4d9a6d6c_TrackResultListener(Audioplayer_1606828366_8c4d9a6d6c audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        audioItem = audioitem;
    }
}
