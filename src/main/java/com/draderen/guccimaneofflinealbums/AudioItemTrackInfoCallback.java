/*
 * Fills the activity's track-info fields when a lookup for one AudioItem returns, then closes the
 * progress dialog and shows the info dialog.
 */
package com.draderen.guccimaneofflinealbums;

final class AudioItemTrackInfoCallback implements TrackInfoListener {
	private final AudioItem item;
	private final Audio472461 activity;

	AudioItemTrackInfoCallback(final Audio472461 activity, final AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is the progress dialog.
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.infoTitle = item.title;
		// A null result blanks artist, album and year so no values linger from an earlier track;
		// title and description come from the item either way.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoGenre = "";
		activity.infoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.trackInfoShown =
			true;
		activity.prepareTrackInfoDialog();
		// Dialog 2 shows the track info.
		activity.showDialog(2);
	}
}
