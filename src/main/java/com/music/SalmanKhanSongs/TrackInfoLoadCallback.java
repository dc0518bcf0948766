/*
 * Receives fetched track info, fills the activity's track-info fields and shows dialog 2 after
 * removing dialog 3. The title and description always come from the item, while artist, album and
 * year come from the info.
 */
package com.music.SalmanKhanSongs;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	private final Audio538463 activity;
	private final AudioItem item;

	TrackInfoLoadCallback(Audio538463 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Show track info dialog
		activity.removeDialog(3);

		activity.updateDescription();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoShoutcast();
		activity.showingTrackInfo = true;
		activity.stopProgressIndicator();
		activity.showDialog(2);
	}
}
