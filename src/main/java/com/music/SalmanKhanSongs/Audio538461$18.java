/*
 * Opens dialog id 2 for an item using only its own title and description. Artist, album, year and
 * the shoutcast field are blanked after dismissing dialog id 3 and clearing infoTask and
 * trackInfoItem.
 */
package com.music.SalmanKhanSongs;

final class Audio538461$18 implements java.lang.Runnable
{
	final Audio538461 owner;
	final AudioItem item;
	Audio538461$18(Audio538461 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    @Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
