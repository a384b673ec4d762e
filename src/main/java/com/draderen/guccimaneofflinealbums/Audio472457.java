/*
 * Configures the album screen for album 472457: its id, manager class, prefixes, and title and
 * track array resources go to AlbumActivity. Each hook returns this manager's playlist or a new
 * helper bound to this activity and the given track.
 */
package com.draderen.guccimaneofflinealbums;

import android.content.Intent;

/**
 * The album 472457: its playlist manager, its album data and its own dialog and track info helpers.
 */
public class Audio472457 extends AlbumActivity {
    /**
     * The id gives the file names playlist_472457 and cache_472457; the literal prefixes the
     * extras on the manager's EXPAND intent.
     */
    public Audio472457() {
        super("472457", Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getPackagePrefix(),
                "com.example.guccimaneofflinealbums.PlaylistManager.extra.", R.string.audio472457_title,
                R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions,
                R.array.audio472457_track_types);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472457_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    Playlist managerPlaylist() {
        // The receiver reads this after each manager broadcast other than PLAYLIST_NOT_LOADED.
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    SelectionDialog.SelectionListener selectionListener(AudioItem item) {
        return new Audio472457_SelectionListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio472457_TrackInfoCallback(this, item);
    }

    @Override
    Runnable showInfoRunnable(AudioItem item) {
        return new Audio472457_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoErrorRunnable() {
        return new Audio472457_TrackInfoErrorRunnable(this);
    }
}
