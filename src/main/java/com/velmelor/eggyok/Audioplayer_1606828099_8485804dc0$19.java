package com.velmelor.eggyok;

import android.widget.Toast;

final class Audioplayer_1606828099_8485804dc0$19
		implements Runnable

{

	final Audioplayer_1606828099_8485804dc0 owner;


	Audioplayer_1606828099_8485804dc0$19 (final Audioplayer_1606828099_8485804dc0 audioplayer)
	{
		owner = audioplayer;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first so the failure message is not hidden behind it.
		owner.removeDialog(3);
		// The value 1 is the Toast length argument, equal to Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
