package com.draderen.guccimaneofflinealbums;

/**
 * What the cache knows of one track, keyed by the URL it downloads from.
 */
public class CacheItem {
    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String key = "";
    public String path = "";
    public boolean cached;
    public CacheItemState state = CacheItemState.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
