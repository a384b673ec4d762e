package com.draderen.guccimaneofflinealbums;

/**
 * Runnable that opens the info dialog with only title and description, leaving the other fields
 * empty.
 */
final class Audio472452$18 implements Runnable
{
    final Audio472452 audio;
    final AudioItem item;

    Audio472452$18(Audio472452 audiosomething, AudioItem audioitem)
    {
        audio = audiosomething;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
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
