package com.velmelor.eggyok;

/**
 * Fills the owner's info fields from the found track and shows them in dialog 2.
 */
final class Audioplayer_1606828099_8485804dc0_TrackInfoListener
		implements TrackInfoListener

{

	final Audioplayer_1606828099_8485804dc0 owner;
	final AudioItem item;


	Audioplayer_1606828099_8485804dc0_TrackInfoListener (final Audioplayer_1606828099_8485804dc0 audioplayer, final AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the info dialog 2 is shown, so the two never appear together.
		owner.removeDialog(3);
		owner.endLookup();
		owner.title = item.title;
		// A null track info still shows the dialog, with artist, album, year and genre left empty
		// rather than stale values from a previous track.
		if (trackinfo != null)
		{
			owner.artist = trackinfo.artist;
			owner.album = trackinfo.album;
			owner.year = trackinfo.year;
			owner.genre = trackinfo.genre;
		} else
		{
			owner.artist = "";
			owner.album = "";
			owner.year = "";
			owner.genre = "";
		}
		owner.path = item.path;
		// Runs only after every field is set, since it reads them all.
		owner.updateInfoText();
		owner.infoShown = true;
		// Removing dialog 2 makes showDialog create it anew rather than reuse an earlier one.
		owner.removeDialog(2);
		owner.showDialog(2);
	}
}
