/*
 * Shows track info for one item without looking anything up. It removes dialog 3 and clears the
 * owner's pending task and item. It then fills the title and description from the item, leaves
 * artist, album, year and shoutcast blank, resets the scroll to 0 and shows dialog 2.
 */
package com.music.SalmanKhanSongs;

final class Audio538566$18 implements Runnable {

    final Audio538566 owner;
    final AudioItem item;

    @Override
    public final void run() {
        final Audio538566 audio538566 = owner;
        audio538566.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        final Audio538566 audio538566_1 = owner;
        final AudioItem audioItem = item;
        audio538566_1.trackInfoTitle = audioItem.title;
        final Audio538566 audio538566_2 = owner;
        audio538566_2.trackInfoArtist = "";
        audio538566_2.trackInfoAlbum = "";
        audio538566_2.trackInfoYear = "";
        audio538566_2.trackInfoShoutcast = "";
        audio538566_1.trackInfoDescription = item.description;
        audio538566_1.trackInfoScrollY = 0;
        audio538566_1.showingTrackInfo = true;
        audio538566_1.showDialog(2);
    }

    Audio538566$18(Audio538566 audio538566, AudioItem audioItem) {
        super();

        owner = audio538566;
        item = audioItem;
    }
}
