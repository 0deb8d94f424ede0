/*
 * Runs when a track info lookup fails: removes dialog 3 and shows a long toast, leaving the
 * owner's info fields and showingInfo unchanged.
 */
package com.velmelor.eggyok;

import android.widget.Toast;

final class Audioplayer_1606828366_8c4d9a6d6c_TrackInfoFailed
    implements Runnable
{

    final Audioplayer_1606828366_8c4d9a6d6c owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1606828366_8c4d9a6d6c_TrackInfoFailed(Audioplayer_1606828366_8c4d9a6d6c audioplayer)
    {
        owner = audioplayer;
    }
}
