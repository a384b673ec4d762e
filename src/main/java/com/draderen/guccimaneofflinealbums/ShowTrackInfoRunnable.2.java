package com.draderen.guccimaneofflinealbums;

/**
 * Shows the info dialog using only the item's title and description. Artist, album, year and genre
 * are left blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Audio472461 activity;

	ShowTrackInfoRunnable(final Audio472461 audio472461, final AudioItem audioItem) {
		activity = audio472461;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog.
		activity.removeDialog(3);
		activity.dismissTrackInfoDialog();
		activity.refreshTrackInfoViews();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoGenre = "";
		activity.infoDescription = item.description;
		activity.updateTrackInfo();
		activity.trackInfoShown =
			true;
		// Dialog 2 shows the track info.
		activity.showDialog(2);
	}
}
