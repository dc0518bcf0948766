/*
 * Handles one item's metadata lookup: a resolved result goes with the item to the owner's
 * showTrackInfo, and an error records the stream URL only for codes -3 and -1.
 */
package com.music.SalmanKhanSongs;

final class Audio538459$16
	implements MetadataTask.ResolveListener
{
	final Audio538459 owner;
	final AudioItem item;
	
	Audio538459$16(Audio538459 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			owner.lastBadHtml = streamUrl;
		}
	}
}
