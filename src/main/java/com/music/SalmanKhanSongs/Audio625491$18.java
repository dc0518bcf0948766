/*
 * Runnable that dismisses dialog 3 and shows dialog 2 for one AudioItem using only its title and
 * URL. Artist, album, genre and comment are cleared to empty strings.
 */
package com.music.SalmanKhanSongs;

final class Audio625491$18 implements Runnable {
	
	final Audio625491 owner;
	final AudioItem item;
	
	Audio625491$18(Audio625491 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio625491.access$5300(owner);
		Audio625491.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoUrl = item.url;
		Audio625491.access$5100(owner);
		owner.showTrackInfo = true;
		owner.showDialog(2);
	}
	
}
