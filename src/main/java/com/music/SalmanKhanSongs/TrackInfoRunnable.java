/*
 * Opens dialog 2 for an AudioItem without fetching metadata. It closes dialog 3, clears the
 * pending task and item, and takes the title and description from the item. It also blanks the
 * other fields and resets the scroll position.
 */
package com.music.SalmanKhanSongs;

final class TrackInfoRunnable implements Runnable {
	final Audio538557 outer;
	final AudioItem item;

	TrackInfoRunnable(Audio538557 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
