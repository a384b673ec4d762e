package com.draderen.guccimaneofflinealbums;

/**
 * Ties one AudioItem to the loader's callbacks so results reach Audio472459 together with that
 * item.
 */
final class TrackLoadCallback implements SelectionDialog.SelectionListener {
    final Audio472459 outer;
    final AudioItem item;

    TrackLoadCallback(final Audio472459 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final DialogResult result) {
        this.outer.handleSelectionResult(this.item, result);
    }

    // Only the codes -3 and -1 update the remembered path
    @Override
    public final void onButtonClick(final String path, final int code) {
        // Any other code leaves selectedValue unchanged.
        if (code == -3) {
            this.outer.selectedValue = path;
        } else if (code == -1) {
            this.outer.selectedValue = path;
        }
    }
}
