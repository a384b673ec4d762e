package com.draderen.guccimaneofflinealbums;

/**
 * Shows dialog 2 for an item with only its title and path. The other info fields are cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio472459 outer;
    final AudioItem item;
    
    ShowTrackInfoRunnable(final Audio472459 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.finishTrackInfoRequest();
        // Unlike TrackInfoCallback, the dialog is prepared before the info fields are set.
        this.outer.prepareTrackInfoDialog();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        this.outer.updateTrackInfoViews();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
