/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.konylabs.middleware.exceptions;

public class MiddlewareException extends Exception {
    private static final long serialVersionUID = 1L;

    public MiddlewareException(String message) {
        super(message);
    }
}
