/*
 * Checks that RequestBackedTarget returns the very Request instance passed to setRequest.
 */
package com.draderen.mclivinhooffline;

import static org.junit.Assert.assertSame;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;

import org.junit.Test;

import java.lang.reflect.Proxy;

public class RequestBackedTargetTest {
    @Test
    public void handsBackTheRequestItWasGiven() {
        // The anonymous subclass supplies empty onResourceReady and getSize, so only
        // RequestBackedTarget's own request handling is exercised.
        RequestBackedTarget<String> target = new RequestBackedTarget<String>() {
            @Override
            public void onResourceReady(String resource, GlideAnimation<? super String> animation) {
            }

            @Override
            public void getSize(SizeReadyCallback callback) {
            }
        };
        // A dynamic proxy answers every call with null, which gives a distinct Request without a
        // real implementation. assertSame then compares identity, not equality.
        Request request = (Request) Proxy.newProxyInstance(Request.class.getClassLoader(),
                new Class<?>[]{Request.class}, (proxy, method, args) -> null);
        target.setRequest(request);
        assertSame(request, target.getRequest());
    }
}
