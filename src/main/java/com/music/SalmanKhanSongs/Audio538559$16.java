/*
 * Download callback tied to one AudioItem: a finished load is passed with that item to the
 * Audio538559 instance, and status text is kept only for codes -3 and -1.
 */
package com.music.SalmanKhanSongs;

final class Audio538559$16
    implements DownloadPackage.DownloadCallback
{

    final Audio538559 outer;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // Passes the item captured at construction, so the result stays tied to the track that
        // started the download.
        Audio538559.access$3300(outer, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Keep the message only for the status codes -3 and -1
        if (i == -3 || i == -1)
            outer.downloadStatusMessage = s;
    }

    Audio538559$16(Audio538559 audio538559, AudioItem audioitem)
    {
        outer = audio538559;
        item = audioitem;
    }
}
