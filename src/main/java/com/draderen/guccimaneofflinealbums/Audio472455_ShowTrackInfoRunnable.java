/*
 * For one AudioItem of Audio472455, closes dialog 3 and ends the pending track info request. It
 * then fills the info fields from the item's path and title before showing dialog 2.
 */
package com.draderen.guccimaneofflinealbums;

final class Audio472455_ShowTrackInfoRunnable
    implements Runnable
{

    Audio472455_ShowTrackInfoRunnable(Audio472455 activity, AudioItem item)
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
        audio.infoPath = item.path;
        // The tag fields are cleared, so values left from an earlier track do not appear with this
        // one.
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoName = item.title;
        audio.updateTrackInfoViews();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }

    private final Audio472455 audio;
    private final AudioItem item;
}
