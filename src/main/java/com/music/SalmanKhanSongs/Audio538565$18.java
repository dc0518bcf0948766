package com.music.SalmanKhanSongs;

final class Audio538565$18 implements Runnable {
    final Audio538565 activity;
    
    Audio538565$18(Audio538565 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.metadataTask = null;

        activity.pendingItem = null;
        
        // Artist, album and year are cleared so nothing from an earlier item stays visible.
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        
        /*
         * The description comes from the AudioItem.
         */
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem audioItem;
}
