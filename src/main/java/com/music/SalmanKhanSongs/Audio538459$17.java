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
		Audio538459.access$5300(owner);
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
		Audio538459.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio538459.access$5500(owner);
		owner.showDialog(2);
	}
}
