package com.music.SalmanKhanSongs;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio538557 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio538557 _outer, AudioItem item) {
		outer = _outer;
		this.item = item;
	}

	@Override
	public final void run() {
        // Shows the item's title and description only, clearing fields left by any earlier lookup.
        outer.removeDialog(3);
		outer.cancelTrackInfo();
		outer.deleteDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setupPreferredApp();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
