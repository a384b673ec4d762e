package com.draderen.guccimaneofflinealbums;

/**
 * Listener for a track selection dialog. It passes the result and the entered text back to its
 * owner along with the AudioItem.
 */
final class Audio472457$16 implements SelectionDialog.SelectionListener {

    final AudioItem item;
    final Audio472457 owner;

    Audio472457$16(final Audio472457 audio472457, final AudioItem audioItem) {
        owner = audio472457;
        item = audioItem;
    }

    @Override
    public final void onResult(final DialogResult result) {
        owner.handleSelectionResult(item, result);
    }

    @Override
    public final void onButtonClick(final String item, final int code) {
        // The string parameter shadows the item field. Only codes -1 and -3 store it; other codes
        // leave selectedValue unchanged.
        if ((code == -1) || (code == -3)) owner.selectedValue = item;
    }
}
