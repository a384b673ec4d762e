/*
 * Handles a finished track-info request for an Audio472455 activity. It removes dialog 3, then
 * copies the result's title, artist and album plus the item's path and title into the activity.
 * Finally it refreshes the views and shows dialog 2.
 */
package com.draderen.guccimaneofflinealbums;

final class Audio472455_TrackInfoCallback
    implements TrackInfoListener
{

    Audio472455_TrackInfoCallback(Audio472455 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        audio.infoPath = item.path;
        if(trackinfo != null)
        {
            audio.infoTitle = trackinfo.title;
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
        } else
        {
            // A null result still opens the dialog, but with blank fields rather than values left
            // over from an earlier track.
            audio.infoTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        }
        audio.infoComment = "";
        audio.infoName = item.title;
        audio.updateTrackInfoViews();
        audio.trackInfoShown = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    private final Audio472455 audio;
    private final AudioItem item;
}
