/*
 * Callback that fills the owner's track-info fields for one AudioItem, dismisses dialog 3 and
 * shows dialog 2. Title and URL come from the item; artist, album and genre come from the
 * TrackInfo, or become empty strings when it is null.
 */
package com.music.SalmanKhanSongs;

final class Audio625491$17 implements TrackInfoCallback {
	
	final Audio625491 owner;
	final AudioItem item;
	
	Audio625491$17(Audio625491 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		owner.removeDialog(3);
		
		Audio625491.access$5300(owner);
		
		owner.infoTitle = item.title;
		
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		
		owner.infoComment = "";
		owner.infoUrl = item.url;
	
		Audio625491.access$5100(owner);
		
		owner.showTrackInfo = true;
		
		Audio625491.access$5500(owner);
		
		owner.showDialog(2);
		
	}
	
}
