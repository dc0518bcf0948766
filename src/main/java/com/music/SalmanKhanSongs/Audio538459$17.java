/*
 * Handles a track-info result for one item: it removes dialog 3, clears the owner's pending task
 * and item, fills the owner's track-info fields from the item and the result, and shows dialog 2.
 */
package com.music.SalmanKhanSongs;

final class Audio538459$17
	implements TrackInfoCallback
{
	final Audio538459 owner;
	final AudioItem item;
	
	Audio538459$17(Audio538459 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
