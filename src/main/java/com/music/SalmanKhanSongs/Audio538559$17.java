/*
 * Track-info callback for one AudioItem that fills the info fields of the Audio538559 instance and
 * then shows dialog 2 after removing dialog 3. Title and description come from the item; artist,
 * album and genre come from the TrackInfo.
 */
package com.music.SalmanKhanSongs;

final class Audio538559$17
    implements TrackInfoCallback
{

    final Audio538559 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio538559.access$5300(outer);
        outer.infoTitle = item.title;
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        Audio538559.access$5100(outer);
        outer.trackInfoShown = true;
        Audio538559.access$5500(outer);
        outer.showDialog(2);
    }

    Audio538559$17(Audio538559 audio538559, AudioItem audioitem)
    {
        outer = audio538559;
        item = audioitem;
    }
}
