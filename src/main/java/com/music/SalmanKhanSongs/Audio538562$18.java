/*
 * Runnable that shows dialog 2 with only the item's title and description and every other
 * track-info field blank. This is the same end state as Audio538562$17 given a null trackInfo.
 */
package com.music.SalmanKhanSongs;

final class Audio538562$18 implements Runnable {
    final Audio538562 owner;
    final AudioItem item;

    Audio538562$18(Audio538562 ppcp, AudioItem pi) {
        owner = ppcp;
        item = pi;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
