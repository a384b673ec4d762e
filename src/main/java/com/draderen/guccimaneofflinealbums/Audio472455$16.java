package com.draderen.guccimaneofflinealbums;

final class Audio472455$16
    implements SelectionDialog.SelectionListener
{

    Audio472455$16(Audio472455 activity, AudioItem item)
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
    public final void onButtonClick(String text, int buttonId)
    {
        // Only button ids -3 and -1 store the text; any other button leaves selectedValue unchanged.
        if(buttonId == -3 || buttonId == -1)
            audio.selectedValue = text;
    }

    private final Audio472455 audio;
    private final AudioItem item;
}
