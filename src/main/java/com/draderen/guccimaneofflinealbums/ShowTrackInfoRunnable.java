/*
 * Runnable that closes the activity's dialog 3, ends its pending track info request and prepares
 * the dialog, then fills the info fields from the item's title and path alone, clearing artist,
 * album, year and comment, before updating the views and showing dialog 2.
 */
package com.draderen.guccimaneofflinealbums;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio472459 activity;
    final AudioItem item;
    
    ShowTrackInfoRunnable(final Audio472459 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoRequest();
        this.activity.prepareTrackInfoDialog();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
