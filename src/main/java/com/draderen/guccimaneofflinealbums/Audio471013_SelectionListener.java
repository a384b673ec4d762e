/*
 * Binds one AudioItem to a SelectionDialog's callbacks for Audio471013. On a pick, the option is
 * stored in the activity's selectedValue first, and then the result reaches handleSelectionResult
 * together with this item.
 */
package com.draderen.guccimaneofflinealbums;

import android.content.DialogInterface;

import com.draderen.guccimaneofflinealbums.SelectionDialog.SelectionListener;

final class Audio471013_SelectionListener implements SelectionListener
{
    final Audio471013 audio;
    final AudioItem item;

    Audio471013_SelectionListener(Audio471013 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DialogResult result)
    {
        audio.handleSelectionResult(item, result);
    }

    @Override
    public final void onButtonClick(String value, int which)
    {
        // Only the neutral and positive buttons keep the value
        if (which != DialogInterface.BUTTON_NEUTRAL && which != DialogInterface.BUTTON_POSITIVE)
        {
            return;
        }
        // SelectionDialog's Cancel sends a null value with the negative code, which the check
        // skips, so a cancel keeps the earlier selectedValue.
        audio.selectedValue = value;
    }
}
