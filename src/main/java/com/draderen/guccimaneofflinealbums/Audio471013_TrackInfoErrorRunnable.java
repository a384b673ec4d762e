/*
 * Runs on the UI thread when reading a downloaded track's tags throws: it discards progress dialog
 * 3 and shows a long toast instead of the info dialog.
 */
package com.draderen.guccimaneofflinealbums;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long error toast.
 */
final class Audio471013_TrackInfoErrorRunnable implements Runnable
{
    final Audio471013 audio;

    Audio471013_TrackInfoErrorRunnable(Audio471013 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
