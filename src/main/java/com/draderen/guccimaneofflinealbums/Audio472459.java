/*
 * Ties album 472459 to the shared AlbumActivity. The constructor passes the album id, its playlist
 * manager class and action prefix, the extra prefix, and the resource ids of its title and its
 * files, titles, descriptions and track types arrays. Each override then gives AlbumActivity this
 * album's load intent, its manager playlist, or a helper built for the given item.
 */
package com.draderen.guccimaneofflinealbums;

import android.content.Intent;

/**
 * The album 472459: its playlist manager, its album data and its own dialog and track info helpers.
 */
public class Audio472459 extends AlbumActivity {
    public Audio472459() {
        super("472459", Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(),
                "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.", R.string.audio472459_title,
                R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions,
                R.array.audio472459_track_types);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The playlist is read and set through the manager's static accessors, so it belongs to the
     * manager class and not to this activity instance.
     */
    @Override
    Playlist managerPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    SelectionDialog.SelectionListener selectionListener(AudioItem item) {
        return new TrackSelectionListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable showInfoRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }
}
