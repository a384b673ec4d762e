package com.draderen.guccimaneofflinealbums;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio472459 outer;
    final AudioItem item;

    TrackInfoCallback(final Audio472459 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.finishTrackInfoRequest();
        this.outer.infoTitle = this.item.title;
        // A null info clears artist, album and year instead of keeping the values from the
        // previous track.
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoYear = info.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        this.outer.updateTrackInfoViews();
        this.outer.trackInfoShown = true;
        // Here the views are updated before the dialog is prepared.
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
