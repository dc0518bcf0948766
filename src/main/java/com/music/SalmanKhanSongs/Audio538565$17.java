/*
 * Closes dialog 3 and clears the activity's metadata task, then fills the activity's track-info
 * fields and shows dialog 2. Title and description come from the captured item; artist, album and
 * year come from trackInfo, and scroll is reset to the top.
 */
package com.music.SalmanKhanSongs;

final class Audio538565$17 implements TrackInfoCallback {
    final Audio538565 activity;
    
    Audio538565$17(Audio538565 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.metadataTask = null;

        activity.trackInfoTitle = audioItem.title;
        
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // A null result still opens the dialog, with blanks for artist, album and year.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        
        /*
         * The description comes from the AudioItem.
         */
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

    final AudioItem audioItem;
}
