package com.draderen.mclivinhooffline;

import com.bumptech.glide.request.Request;

/**
 * Keeps the Glide request of a {@link RequestBackedTarget}.
 */
public class RequestHolder {
    private Request request;

    public void setRequest(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
