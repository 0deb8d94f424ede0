/*
 * Passes a track lookup's outcome to the owning player, handing results to showTrackInfo with the
 * item fixed at construction.
 */
package com.velmelor.eggyok;

final class Audioplayer_1606828099_8485804dc0_TrackResultListener
		implements TrackLookup.AudioResultListener

{

	final Audioplayer_1606828099_8485804dc0 owner;
	final AudioItem item;


	Audioplayer_1606828099_8485804dc0_TrackResultListener (final Audioplayer_1606828099_8485804dc0 audioplayer, final AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onError(final String reason, final int error)
	{
		// Only codes -3 and -1 store their reason in errorMessage; any other code is ignored and
		// leaves errorMessage unchanged.
		if (error == -3 || error == -1)
			owner.errorMessage = reason;
	}

	@Override
	public final void onTrackResult(final TrackResult trackresult)
	{
		owner.showTrackInfo(item, trackresult);
	}
}
