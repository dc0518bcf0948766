package com.music.SalmanKhanSongs;

/** Told when an item of an AudioCacheMap changes. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
