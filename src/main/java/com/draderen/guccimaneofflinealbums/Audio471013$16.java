package com.draderen.guccimaneofflinealbums;

import com.draderen.guccimaneofflinealbums.SelectionDialog.SelectionListener;

/**
 * Dialog listener for one track: a list pick is forwarded with the track, and a button click
 * stores its value on the activity.
 */
final class Audio471013$16 implements SelectionListener
{
    final Audio471013 audio;
    final AudioItem item;

    Audio471013$16(Audio471013 audiosomething, AudioItem audioitem)
    {
        audio = audiosomething;
        item = audioitem;
    }

    @Override
    public final void onResult(DialogResult dialogresult)
    {
        audio.handleSelectionResult(item, dialogresult);
    }

    @Override
    public final void onButtonClick(String s, int i)
    {
        // Only the neutral and positive buttons keep the value
        if (i != -3 && i != -1)
        {
            return;
        }
        audio.selectedValue = s;
    }
}
