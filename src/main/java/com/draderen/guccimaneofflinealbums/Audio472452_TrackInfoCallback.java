/*
 * Receives track info for one AudioItem and fills the Audio472452 activity's info fields with the
 * item's title and description and the info's artist, album and year, then refreshes the views and
 * shows the track info dialog, after removing the other dialog and ending the pending request.
 */
package com.draderen.guccimaneofflinealbums;

final class Audio472452_TrackInfoCallback implements TrackInfoListener
{
    final Audio472452 audio;
    final AudioItem item;

    Audio472452_TrackInfoCallback(Audio472452 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        audio.infoTitle = item.title;
        // A null info blanks artist, album and year, so values left from an earlier track never
        // show.
        if (info != null)
        {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.trackInfoShown = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
