package com.velmelor.eggyok;

/**
 * Clears artist, album, year and genre so nothing from an earlier track is shown.
 */
final class Audioplayer_1606828099_8485804dc0_TrackNotFound
		implements Runnable

{

	final Audioplayer_1606828099_8485804dc0 owner;
	final AudioItem item;


	Audioplayer_1606828099_8485804dc0_TrackNotFound (final Audioplayer_1606828099_8485804dc0 audioplayer, final AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and path, all other fields empty; the steps
		// are those of the track info listener, except that dialog 2 is removed before the
		// fields are set.
		owner.removeDialog(3);
		owner.endLookup();
		// Removed here, before the fields change; the reopen below builds it from the new text.
		owner.removeDialog(2);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.year = "";
		owner.genre = "";
		owner.path = item.path;
		owner.updateInfoText();
		owner.infoShown = true;
		owner.showDialog(2);
	}
}
