/*
 * Runnable for one AudioItem that removes dialog 3 and shows dialog 2 using only the item's title
 * and description.
 */
package com.music.SalmanKhanSongs;

final class Audio538559$18
    implements Runnable
{

    final Audio538559 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio538559.access$5300(outer);
        Audio538559.access$5500(outer);
        outer.infoTitle = item.title;
        // No TrackInfo is consulted here, so artist, album, genre and notes are always blank.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        Audio538559.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    Audio538559$18(Audio538559 audio538559, AudioItem audioitem)
    {
        outer = audio538559;
        item = audioitem;
    }
}
