package com.draderen.mclivinhooffline;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.Target;

/**
 * Glide target that keeps its request in a {@link RequestHolder} and ignores lifecycle callbacks.
 */
public abstract class RequestBackedTarget<Z> implements Target<Z> {
    private final RequestHolder requestHolder = new RequestHolder();

    /**
     * These lifecycle callbacks are final no-ops that subclasses cannot hook.
     */
    @Override
    public final void onStart() {

    }

    @Override
    public final void onStop() {

    }

    @Override
    public final void onDestroy() {

    }

    @Override
    public final void setRequest(Request request) {

        // The request lives in the holder rather than this target, so getRequest() returns whatever the
        // holder currently keeps.
        this.requestHolder.setRequest(request);
    }

    @Override
    public final Request getRequest() {
        return requestHolder.getRequest();
    }

    /**
     * Non-final so subclasses may react.
     */
    @Override
    public void onLoadFailed(Exception exception, Drawable errorDrawable) {

    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }

    @Override
    public final void onLoadStarted(Drawable placeholder) {

    }
}
