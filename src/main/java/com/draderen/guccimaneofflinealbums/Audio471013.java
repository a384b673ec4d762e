/*
 * Configures the album screen for album 471013: its id, manager class, prefixes, and title and
 * track array resources go to AlbumActivity. Each hook returns this manager's playlist or a new
 * helper bound to this activity and the given track.
 */
package com.draderen.guccimaneofflinealbums;

import android.content.Intent;

/**
 * The album 471013: its playlist manager, its album data and its own dialog and track info helpers.
 */
public class Audio471013 extends AlbumActivity {
    /**
     * The id gives the file names playlist_471013 and cache_471013; the literal prefixes the
     * extras on the manager's EXPAND intent.
     */
    public Audio471013() {
        super("471013", Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(),
                "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.", R.string.audio471013_title,
                R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions,
                R.array.audio471013_track_types);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist managerPlaylist() {
        // The receiver reads this after each manager broadcast other than PLAYLIST_NOT_LOADED.
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    SelectionDialog.SelectionListener selectionListener(AudioItem item) {
        return new Audio471013_SelectionListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio471013_TrackInfoCallback(this, item);
    }

    @Override
    Runnable showInfoRunnable(AudioItem item) {
        return new Audio471013_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoErrorRunnable() {
        return new Audio471013_TrackInfoErrorRunnable(this);
    }
}
