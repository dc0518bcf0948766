/*
 * Receives fetched track info for one AudioItem and copies it into Audio538557's track-info
 * fields, taking title and description from the item itself. It then clears the pending task and
 * item and opens dialog 2.
 */
package com.music.SalmanKhanSongs;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio538557 outer;
	final AudioItem item;

	TrackInfoReadyCallback(Audio538557 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Save the track info in the main class and set flag
        outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked so the dialog still shows the
		// item's title and description.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The dialog always opens scrolled to the top, and no Shoutcast text is shown for a
		// fetched track.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}

}
