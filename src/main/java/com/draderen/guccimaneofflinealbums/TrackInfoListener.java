package com.draderen.guccimaneofflinealbums;

/**
 * Receives the tags read from a track, or null when it has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
