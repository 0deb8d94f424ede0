package com.velmelor.eggyok;

import android.widget.Toast;

final class Audioplayer_1606828366_8c4d9a6d6c$19
    implements Runnable
{

    final Audioplayer_1606828366_8c4d9a6d6c this$0;

    @Override
    public final void run()
    {
        // The dialog is removed first so the toast is not shown on top of it.
        this$0.removeDialog(3);
        // Duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1606828366_8c4d9a6d6c$19(Audioplayer_1606828366_8c4d9a6d6c audioplayer_1606828366_8c4d9a6d6c)
    {
        this$0 = audioplayer_1606828366_8c4d9a6d6c;
    }
}
