package com.draderen.guccimaneofflinealbums;

/**
 * Shows the info dialog with only the AudioItem's name and location; title, artist, album and
 * comment are left empty.
 */
final class Audio472457$18 implements Runnable {

    final AudioItem item;
    final Audio472457 owner;

    Audio472457$18(final Audio472457 audio472457, final AudioItem audioitem) {
        owner = audio472457;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.infoName = item.title;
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
