package com.music.SalmanKhanSongs;

import java.io.Serializable;

/** One entry of the download cache: a track's state, whether its file is on disk, and that file's name. */
public class CacheItem implements Serializable {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem NULL_INSTANCE = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean fileAvailable;
    public String fileName = "";
    public int progress;

    /** The shared placeholder for "no such item"; never stored in a map. */
    public static CacheItem getNullInstance() {
        return NULL_INSTANCE;
    }
}
