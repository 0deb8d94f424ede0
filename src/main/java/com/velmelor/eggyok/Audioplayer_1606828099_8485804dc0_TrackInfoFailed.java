/*
 * Runnable that removes the owner's dialog 3 and shows a long toast reporting that track info
 * could not be fetched.
 */
package com.velmelor.eggyok;

import android.widget.Toast;

final class Audioplayer_1606828099_8485804dc0_TrackInfoFailed
		implements Runnable

{

	final Audioplayer_1606828099_8485804dc0 owner;


	Audioplayer_1606828099_8485804dc0_TrackInfoFailed (final Audioplayer_1606828099_8485804dc0 audioplayer)
	{
		owner = audioplayer;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The owner doubles as the toast's Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
