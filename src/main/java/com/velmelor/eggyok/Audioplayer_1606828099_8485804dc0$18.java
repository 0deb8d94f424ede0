package com.velmelor.eggyok;

final class Audioplayer_1606828099_8485804dc0$18
		implements Runnable

{

	final Audioplayer_1606828099_8485804dc0 owner;
	final AudioItem item;


	Audioplayer_1606828099_8485804dc0$18 (final Audioplayer_1606828099_8485804dc0 audioplayer, final AudioItem audioitem)
	{
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and path, all other fields empty; the owner
		// calls run in the same order as the track info listener except access$5500 comes before
		// the fields are set.
		owner.removeDialog(3);
		Audioplayer_1606828099_8485804dc0.access$5300(owner);
		Audioplayer_1606828099_8485804dc0.access$5500(owner);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.year = "";
		owner.genre = "";
		owner.path = item.path;
		Audioplayer_1606828099_8485804dc0.access$5100(owner);
		owner.infoShown = true;
		owner.showDialog(2);
	}
}
