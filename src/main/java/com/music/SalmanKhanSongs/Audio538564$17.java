/*
 * Takes the track info for an item, fills the activity's track-info fields and shows dialog 2,
 * after removing dialog 3 and clearing the metadata task and the pending item. A null result
 * leaves artist, album and year empty, while the title and description always come from the item
 * and the scroll position restarts at 0.
 */
package com.music.SalmanKhanSongs;

final class Audio538564$17
  implements TrackInfoCallback
{
  final Audio538564 activity;
  final AudioItem item;

  Audio538564$17(Audio538564 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
