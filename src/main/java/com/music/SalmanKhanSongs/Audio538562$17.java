/*
 * Callback for a track-info lookup on a captured item. It removes dialog 3, clears the pending
 * task, fills owner's trackInfo fields from the result and the item, resets the scroll position,
 * then shows dialog 2.
 */
package com.music.SalmanKhanSongs;

final class Audio538562$17
        implements TrackInfoCallback {
    final Audio538562 owner;
    final AudioItem item;

    Audio538562$17(Audio538562 ppcp, AudioItem pi) {
        owner = ppcp;
        item = pi;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;

        owner.showDialog(2);
    }
}
