/*
 * Shows the track-info dialog for one item with only its title and description, leaving artist,
 * album, year and shoutcast blank, after dropping dialog 3 and clearing the owner's pending task
 * and item.
 */
package com.music.SalmanKhanSongs;

final class Audio538459$18
	implements Runnable
{
	final Audio538459 owner;
	final AudioItem item;
	
	Audio538459$18(Audio538459 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
