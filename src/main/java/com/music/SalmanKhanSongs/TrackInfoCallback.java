package com.music.SalmanKhanSongs;

/** Receives the tags a FileMetadataTask or AssetMetadataTask read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
