package com.music.SalmanKhanSongs;

/** Tags read from a file or asset; a field is null when the file lacks that tag. */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
