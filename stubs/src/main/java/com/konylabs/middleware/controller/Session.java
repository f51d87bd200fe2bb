/* Stand-in for the middleware host's API (the real host cannot be had): the user session the host keeps across requests */
package com.konylabs.middleware.controller;

public interface Session {
    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    void removeAttribute(String name);

    void invalidate();
}
