package com.draderen.mclivinhooffline;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b.i;
import com.bumptech.glide.f.b_2;

/**
 * Glide target that keeps its request in a {@link RequestHolder} and ignores lifecycle callbacks.
 */
public abstract class RequestBackedTarget<Z> implements i<Z> {
    private RequestHolder request;

    /**
     * These lifecycle callbacks are final no-ops that subclasses cannot hook.
     */
    @Override
    public final void b() {

    }

    @Override
    public final void c() {

    }

    @Override
    public final void d_() {

    }

    @Override
    public final void a(b_2 request) {

        // The request lives in the holder rather than this target, so e() returns whatever the
        // holder currently keeps.
        this.request.setRequest(request);
    }

    @Override
    public final b_2 e() {
        return request.getRequest();
    }

    /**
     * Non-final so subclasses may react.
     */
    @Override
    public void a(Exception exception, Drawable errorDrawable) {

    }

    @Override
    public void b(Drawable placeholder) {

    }

    @Override
    public final void a(Drawable placeholder) {

    }
}
