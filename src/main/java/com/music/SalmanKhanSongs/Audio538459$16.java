package com.music.SalmanKhanSongs;

final class Audio538459$16
	implements MetadataTask.ResolveListener
{
	final Audio538459 owner;
	final AudioItem item;
	
	Audio538459$16(Audio538459 par1, AudioItem par2AudioItem)
	{
		owner = par1;
		item = par2AudioItem;
	}

	@Override
	public final void onResolved(StreamMetadata par1LoadResult)
	{
		owner.showTrackInfo(item, par1LoadResult);
	}

	@Override
	public final void onError(String par1Str, int par2)
	{
		// Only error codes -3 and -1 keep the message in lastBadHtml, and other codes are ignored.
		if (par2 == -3 || par2 == -1)
		{
			owner.lastBadHtml = par1Str;
		}
	}
}
