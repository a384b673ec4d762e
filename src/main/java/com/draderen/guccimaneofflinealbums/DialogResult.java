package com.draderen.guccimaneofflinealbums;

/**
 * How a SelectionDialog ended: cancelled, or with the option at index picked.
 */
public class DialogResult {
    public final boolean cancelled;
    public final int index;
    public final String value;

    public DialogResult(boolean cancelled, int index, String value) {
        this.cancelled = cancelled;
        this.index = index;
        this.value = value;
    }
}
