/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and trackInfoShoutcast empty. Before that it removes dialog 3 and clears the
 * metadata task and the pending item, which matches what Audio538564$17 does with a null result.
 */
package com.music.SalmanKhanSongs;

final class Audio538564$18
  implements Runnable
{
  final Audio538564 activity;
  final AudioItem item;

  Audio538564$18(Audio538564 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
