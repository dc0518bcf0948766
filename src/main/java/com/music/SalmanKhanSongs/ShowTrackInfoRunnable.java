/*
 * Fills the activity's track-info fields from the item alone: title and description come from the
 * item, while artist, album, year and shoutcast are cleared to empty strings. It then stops the
 * progress indicator, marks track info as showing and shows dialog 2.
 */
package com.music.SalmanKhanSongs;

final class ShowTrackInfoRunnable implements Runnable {

	private final Audio538463 activity;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio538463 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// Show track info dialog
		activity.removeDialog(3);

		activity.updateDescription();
		activity.stopProgressIndicator();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoShoutcast();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
