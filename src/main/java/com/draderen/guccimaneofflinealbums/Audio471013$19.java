package com.draderen.guccimaneofflinealbums;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long error toast.
 */
final class Audio471013$19 implements Runnable
{
    final Audio471013 audio;

    Audio471013$19(Audio471013 audiosomething)
    {
        audio = audiosomething;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
