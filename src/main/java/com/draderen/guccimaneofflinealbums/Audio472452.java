/*
 * Configures the album screen for album 472452: its id, manager class, prefixes, and title and
 * track array resources go to AlbumActivity. Each hook returns this manager's playlist or a new
 * helper bound to this activity and the given track.
 */
package com.draderen.guccimaneofflinealbums;

import android.content.Intent;

/**
 * The album 472452: its playlist manager, its album data and its own dialog and track info helpers.
 */
public class Audio472452 extends AlbumActivity {
    /**
     * The id gives the file names playlist_472452 and cache_472452; the literal prefixes the
     * extras on the manager's EXPAND intent.
     */
    public Audio472452() {
        super("472452", Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getPrefix(),
                "com.example.guccimaneofflinealbums.PlaylistManager.extra.", R.string.audio472452_title,
                R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions,
                R.array.audio472452_track_types);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist managerPlaylist() {
        // The receiver reads this after each manager broadcast other than PLAYLIST_NOT_LOADED.
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    SelectionDialog.SelectionListener selectionListener(AudioItem item) {
        return new Audio472452_SelectionListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio472452_TrackInfoCallback(this, item);
    }

    @Override
    Runnable showInfoRunnable(AudioItem item) {
        return new Audio472452_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoErrorRunnable() {
        return new Audio472452_TrackInfoErrorRunnable(this);
    }
}
