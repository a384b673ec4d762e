/*
 * Configures the album screen for album 472455: its id, manager class, prefixes, and title and
 * track array resources go to AlbumActivity. Each hook returns this manager's loaded playlist or a
 * new helper bound to this activity and the given track.
 */
package com.draderen.guccimaneofflinealbums;

import android.content.Intent;

/**
 * The album 472455: its playlist manager, its album data and its own dialog and track info helpers.
 */
public class Audio472455 extends AlbumActivity {
    /**
     * The id gives the file names playlist_472455 and cache_472455; the literal prefixes the
     * extras on the manager's EXPAND intent.
     */
    public Audio472455() {
        super("472455", Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
                "com.sampleapps.guccimaneofflinealbums.PlaylistManager.extra.", R.string.audio472455_title,
                R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions,
                R.array.audio472455_track_types);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist managerPlaylist() {
        // The receiver reads this after each manager broadcast other than PLAYLIST_NOT_LOADED.
        return Audio472455_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    SelectionDialog.SelectionListener selectionListener(AudioItem item) {
        return new Audio472455_SelectionListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio472455_TrackInfoCallback(this, item);
    }

    @Override
    Runnable showInfoRunnable(AudioItem item) {
        return new Audio472455_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoErrorRunnable() {
        return new Audio472455_TrackInfoErrorRunnable(this);
    }
}
