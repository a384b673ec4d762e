/*
 * A Runnable that fills the owning Audio472457's track-info fields from an AudioItem alone and
 * then shows dialog 2, after dismissing dialog 3.
 */
package com.draderen.guccimaneofflinealbums;

final class Audio472457_ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio472457 owner;

    Audio472457_ShowTrackInfoRunnable(final Audio472457 activity, final AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.infoName = item.title;
        // Only the item's title and path are known here, so the tag fields are set to empty
        // strings rather than kept from an earlier track.
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.updateTrackInfoViews();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
