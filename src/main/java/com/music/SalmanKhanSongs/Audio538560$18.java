/*
 * Runnable that opens the track-info dialog without any lookup. It closes dialog 3, clears the
 * pending task and item, fills only the title and description with the rest blank, resets the
 * scroll and opens dialog 2.
 */
package com.music.SalmanKhanSongs;

final class Audio538560$18 implements Runnable {
	final Audio538560 outer;
	final AudioItem item;

	Audio538560$18(Audio538560 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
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
