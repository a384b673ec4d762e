/*
 * Ties one track's options dialog to the album screen: a list result goes to handleSelectionResult
 * together with the track this listener was made for, and a button's text may be kept in
 * selectedValue.
 */
package com.draderen.guccimaneofflinealbums;

import android.content.DialogInterface;

final class Audio472455_SelectionListener
    implements SelectionDialog.SelectionListener
{

    Audio472455_SelectionListener(Audio472455 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DialogResult result)
    {
        // Cancelled results are forwarded too; handleSelectionResult returns on them without
        // redrawing the list.
        audio.handleSelectionResult(item, result);
    }

    @Override
    public final void onButtonClick(String text, int buttonId)
    {
        // Only the neutral and positive buttons store the text; any other button leaves selectedValue
        // unchanged.
        if(buttonId == DialogInterface.BUTTON_NEUTRAL || buttonId == DialogInterface.BUTTON_POSITIVE)
            audio.selectedValue = text;
    }

    private final Audio472455 audio;
    private final AudioItem item;
}
