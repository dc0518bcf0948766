package com.music.SalmanKhanSongs;

/** A station's status: the seven values of its Shoutcast v1 7.html page. */
class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String name;

    StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
                   int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /** The one instance that means "no metadata"; callers compare with ==. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title now playing, "" when none. */
    String getName() {
        return name;
    }
}
