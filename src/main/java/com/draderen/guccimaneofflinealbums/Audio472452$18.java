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
        Audio472452.access$5300(audio);
        Audio472452.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio472452.access$5100(audio);
        audio.trackInfoRequested = true;
        audio.showDialog(2);
    }
}
