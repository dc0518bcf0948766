/*
 * Fills the owner's track-info fields from a lookup result and opens dialog id 2. It first
 * dismisses dialog id 3 and clears infoTask.
 */
package com.music.SalmanKhanSongs;

final class Audio538461$17 implements TrackInfoCallback
{
	final Audio538461 owner;
	final AudioItem item;
	Audio538461$17(Audio538461 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog. Artist, album and year are blanked so the values
		// of an earlier item are not carried over.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, whatever the result.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoItem = null;
		this.owner.showDialog(2);
	}
}
