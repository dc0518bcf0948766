/*
 * Callback that closes dialog 3, copies the item's title and description plus the looked-up
 * artist, album and year into the outer track-info fields, and then opens dialog 2. It also clears
 * pendingTask and pendingItem.
 */
package com.music.SalmanKhanSongs;

final class Audio538560$17 implements TrackInfoCallback {
	final Audio538560 outer;
	final AudioItem item;

	Audio538560$17(Audio538560 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always blank here, and the scroll position restarts at the top.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
