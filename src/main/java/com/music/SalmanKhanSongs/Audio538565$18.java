package com.music.SalmanKhanSongs;

final class Audio538565$18 implements Runnable {
    final Audio538565 this$0;
    
    Audio538565$18(Audio538565 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.metadataTask = null;

        this$0.pendingItem = null;
        
        // Artist, album and year are cleared so nothing from an earlier item stays visible. Unlike
        // Audio538565$17, access$5500 runs before the fields are filled.
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        
        /*
         * The description comes from the AudioItem.
         */
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        
        this$0.trackInfoScrollY = 0;
        
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem val$audioItem;
}
