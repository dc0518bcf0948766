/*
 * Handles a track info result for one item. It removes dialog 3, clears the owner's pending
 * trackInfoTask and fills the owner's trackInfo fields from the item's title and description and
 * from the result's artist, album and year. It then resets the scroll to 0, marks the info as
 * showing, clears trackInfoItem and shows dialog 2.
 */
package com.music.SalmanKhanSongs;

final class Audio538566$17 implements TrackInfoCallback {

	final Audio538566 owner;
    final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        final Audio538566 audio538566 = owner;
        audio538566.removeDialog(3);
        final Audio538566 audio538566_1 = owner;
        audio538566_1.trackInfoTask = null;
        final Audio538566 audio538566_2 = owner;
        final AudioItem audioItem = item;
        audio538566_2.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with blank artist, album and year instead of an
        // error.
        if (trackinfo != null) {
            audio538566_1.trackInfoArtist = trackinfo.artist;
            audio538566_1.trackInfoAlbum = trackinfo.album;
            audio538566_1.trackInfoYear = trackinfo.year;
        } else {
            audio538566_1.trackInfoArtist = "";
            audio538566_1.trackInfoAlbum = "";
            audio538566_1.trackInfoYear = "";
        }
        audio538566_1.trackInfoShoutcast = "";
        audio538566_2.trackInfoDescription = item.description;
        audio538566_2.trackInfoScrollY = 0;
        audio538566_1.showingTrackInfo = true;
        audio538566_1.trackInfoItem = null;
        audio538566_1.showDialog(2);
    }

    Audio538566$17(Audio538566 audio538566, AudioItem audioItem) {
        super();

        owner = audio538566;
        item = audioItem;
    }
}
