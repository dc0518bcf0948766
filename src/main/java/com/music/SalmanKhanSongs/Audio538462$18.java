/*
 * Opens dialog id 2 for an item using only its title and description. Artist, album, year and the
 * shoutcast field are blanked after dismissing dialog id 3 and clearing infoTask and
 * pendingInfoItem.
 */
package com.music.SalmanKhanSongs;

final class Audio538462$18 implements java.lang.Runnable
{
	final Audio538462 owner;
	final AudioItem item;
	Audio538462$18(Audio538462 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    @Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.pendingInfoItem = null;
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
