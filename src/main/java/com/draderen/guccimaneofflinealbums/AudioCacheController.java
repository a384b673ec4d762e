/*
 * Declares the calls a bound client can make on the cache service, each addressed by a track key,
 * plus a listener that is told a key's new state. setCurrentFile and loadAndMerge take a cache
 * file name instead of a key.
 */
package com.draderen.guccimaneofflinealbums;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }

    void setState(String key, CacheItem.CacheItemState state);

    void setProgress(String key, int percent);

    boolean deleteCache(String key);

    boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean download(String key);

    String getCachePath(String key);

    boolean isCached(String key);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    void setSaved(String key, boolean saved);

    void setCurrentFile(String filename);

    void loadAndMerge(String filename);
}
