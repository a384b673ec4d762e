/*
 * Receives the TrackInfo for one AudioItem, copies it into the owning Audio472457's info fields,
 * refreshes the views and shows dialog 2 after dismissing dialog 3.
 */
package com.draderen.guccimaneofflinealbums;

final class Audio472457_TrackInfoCallback implements TrackInfoListener {

    final AudioItem item;
    final Audio472457 owner;

    Audio472457_TrackInfoCallback(final Audio472457 activity, final AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.infoName = item.title;
        // A null result still shows the dialog: title and path come from the item, and the tag
        // fields are blanked so no earlier track's values linger.
        if (trackinfo != null) {
            owner.infoTitle = trackinfo.title;
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
        } else {
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.updateTrackInfoViews();
        owner.trackInfoShown = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
