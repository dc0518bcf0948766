/*
 * Operations a bound caller can run on the download cache. Most are addressed by an item key:
 * reading and setting an item's state, progress, availability flag and path, and starting,
 * cancelling or deleting its download. Three take no key: getCacheDirectory, loadAndMerge and
 * setCurrentFile; the last two switch or merge index files by file name.
 */
package com.music.SalmanKhanSongs;

/** What AudioCacheService offers a bound caller about the download cache. */
public interface AudioCacheControl {
    String getItemFileName(String key);

    boolean isItemCached(String key);

    boolean hasCacheItem(String key);

    CacheItem getCacheItem(String key);

    boolean requestDownload(String key);

    void setItemFlag(String key, boolean flag);

    String getCacheDirectory();

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemProgressStatus(String key, int progress, CacheItem.CacheState status);

    void setItemProgress(String key, int progress);

    String getCachePath(String key);

    void loadAndMerge(String filename);

    void setCurrentFile(String filename);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);
}
