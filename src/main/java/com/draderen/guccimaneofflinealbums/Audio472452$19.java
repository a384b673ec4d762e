package com.draderen.guccimaneofflinealbums;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long error toast.
 */
final class Audio472452$19 implements Runnable
{
    final Audio472452 audio;

    Audio472452$19(Audio472452 audiosomething)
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
