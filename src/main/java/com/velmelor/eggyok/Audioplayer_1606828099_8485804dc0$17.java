package com.velmelor.eggyok;

final class Audioplayer_1606828099_8485804dc0$17
		implements TrackInfoListener

{

	final Audioplayer_1606828099_8485804dc0 owner;
	final AudioItem item;


	Audioplayer_1606828099_8485804dc0$17 (final Audioplayer_1606828099_8485804dc0 audioplayer, final AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the info dialog 2 is shown, so the two never appear together.
		owner.removeDialog(3);
		Audioplayer_1606828099_8485804dc0.access$5300(owner);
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
		Audioplayer_1606828099_8485804dc0.access$5100(owner);
		owner.infoShown = true;
		Audioplayer_1606828099_8485804dc0.access$5500(owner);
		owner.showDialog(2);
	}
}
