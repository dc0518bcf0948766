package com.music.SalmanKhanSongs;

final class Audio538459$17
	implements TrackInfoCallback
{
	final Audio538459 owner;
	final AudioItem item;
	
	Audio538459$17(Audio538459 par1, AudioItem par2AudioItem)
	{
		owner = par1;
		item = par2AudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo par1TrackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year blank. The Shoutcast
		// field is always cleared on this path.
		if (par1TrackInfo != null)
		{
			owner.trackInfoArtist = par1TrackInfo.artist;
			owner.trackInfoAlbum = par1TrackInfo.album;
			owner.trackInfoYear = par1TrackInfo.year;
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
