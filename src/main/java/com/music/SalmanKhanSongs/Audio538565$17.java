package com.music.SalmanKhanSongs;

final class Audio538565$17 implements TrackInfoCallback {
    final Audio538565 this$0;
    
    Audio538565$17(Audio538565 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // AudioItem; the rest comes from trackInfo.
        this$0.removeDialog(3);
        this$0.metadataTask = null;

        this$0.trackInfoTitle = val$audioItem.title;
        
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo blanks these fields rather than keeping values from an earlier
            // item.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        
        /*
         * The description comes from the AudioItem.
         */
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        
        this$0.trackInfoScrollY = 0;
        
        // Set before showDialog(2) so the flag is already true when the dialog opens.
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }

    final AudioItem val$audioItem;
}
