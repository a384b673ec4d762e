/*
 * Detaches its adapter whenever the view leaves the window, so a RecyclerView used in a layout
 * lets go of its adapter without any caller doing it.
 */
package com.draderen.guccimaneofflinealbums;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing null unregisters this view's observer from the old adapter, and true recycles
        // the item views that are showing now.
        swapAdapter(null, true);
    }
}
