package com.draderen.guccimaneofflinealbums;

final class Audio472455$16
    implements InputDialog.SelectionListener
{

    Audio472455$16(Audio472455 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DialogResult result)
    {
        audio.access$3300(audio, item, result);
    }

    @Override
    public final void onInput(String text, int buttonId)
    {
        // Only button ids -3 and -1 store the text; any other button leaves enteredText unchanged.
        if(buttonId == -3 || buttonId == -1)
            audio.enteredText = text;
    }

    private final Audio472455 audio;
    private final AudioItem item;
}
