/*
 * Relays a metadata lookup to the activity: a resolved result is passed with the item to
 * showTrackInfo, and an error with code -3 or -1 stores the stream URL in lastBadHtml.
 */
package com.music.SalmanKhanSongs;

final class Audio538564$16
  implements MetadataTask.ResolveListener
{
  final Audio538564 activity;
  final AudioItem item;

  Audio538564$16(Audio538564 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResolved(StreamMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String streamUrl, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastBadHtml = streamUrl;
  }
}
