/*
 * Shows the info of a track that is not downloaded: it closes progress dialog 3, ends the look-up
 * generation, and fills dialog 2 with the track's title and description.
 */
package com.draderen.guccimaneofflinealbums;

/**
 * Runnable that opens the info dialog with only title and description, leaving the other fields
 * empty.
 */
final class Audio472452_ShowTrackInfoRunnable implements Runnable
{
    final Audio472452 audio;
    final AudioItem item;

    Audio472452_ShowTrackInfoRunnable(Audio472452 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
        // Empty strings are skipped by updateTrackInfoViews, so these fields add no lines.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
