/*
 * Track info listener that closes dialog 3, ends the pending request and copies the item's title
 * and path plus the received artist, album and year into the activity, then updates the views,
 * prepares the dialog and shows dialog 2.
 */
package com.draderen.guccimaneofflinealbums;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio472459 activity;
    final AudioItem item;

    TrackInfoCallback(final Audio472459 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        // A null info clears the three fields instead of failing.
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoShown = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
