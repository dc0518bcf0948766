package com.music.SalmanKhanSongs;

/**
 * Resolver callback for one item. On success, the metadata goes to the activity together with that
 * item.
 */
final class Audio538564$16
  implements MetadataTask.ResolveListener
{
  final Audio538564 activity;
  final AudioItem item;

  Audio538564$16(Audio538564 paramAudio538564, AudioItem paramAudioItem)
  {
    this.activity = paramAudio538564;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResolved(StreamMetadata paramStreamMetadata)
  {
    this.activity.showTrackInfo(this.item, paramStreamMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the failure string. Any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
