/*
 * Supplies AlbumActivity with one album's settings and hooks. The constructor passes the album's
 * id, its playlist manager class, prefix and resource arrays. The overrides send loading and the
 * current playlist to Audio472461_PlaylistManager and build the per-item listeners and the two
 * runnables that end a track info request.
 */
package com.draderen.guccimaneofflinealbums;

import android.content.Intent;
import android.widget.Toast;

/**
 * The album 472461: its playlist manager, its album data and its own dialog and track info helpers.
 */
public class Audio472461 extends AlbumActivity {
    public Audio472461() {
        super("472461", Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getPrefix(),
                "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.", R.string.audio472461_title,
                R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions,
                R.array.audio472461_track_types);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Both playlist hooks go through Audio472461_PlaylistManager's static methods, so the playlist
     * is not kept in a field of this activity.
     */
    @Override
    Playlist managerPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    SelectionDialog.SelectionListener selectionListener(AudioItem item) {
        return new AudioItemSelectionListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable showInfoRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

	/**
	 * Fills the info fields from the item alone: title and description come from it, and the
	 * artist, album, year and genre are blanked. The views are refreshed before the dialog opens.
	 */
	final class ShowTrackInfoRunnable implements Runnable {
		private final AudioItem item;
		private final Audio472461 activity;

		ShowTrackInfoRunnable(final Audio472461 activity, final AudioItem audioItem) {
			this.activity = activity;
			item = audioItem;
		}

		@Override
		public final void run() {
			// Dialog 3 is the progress dialog.
			activity.removeDialog(3);
			activity.finishTrackInfoRequest();
			activity.prepareTrackInfoDialog();
			activity.infoTitle = item.title;
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
			activity.infoGenre = "";
			activity.infoDescription = item.description;
			activity.updateTrackInfoViews();
			activity.trackInfoShown =
				true;
			// Dialog 2 shows the track info.
			activity.showDialog(2);
		}
	}

	/**
	 * Takes no item; a failed request only closes dialog 3 and shows a long toast, leaving every
	 * info field unchanged.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
		private final Audio472461 activity;

		TrackInfoErrorRunnable(final Audio472461 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Dialog 3 is the progress dialog.
			activity.removeDialog(3);
			Toast.makeText(activity,
						   R.string.unable_to_get_track_info,
						   Toast.LENGTH_LONG).show();
		}
	}
}
