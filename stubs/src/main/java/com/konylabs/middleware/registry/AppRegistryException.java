/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.konylabs.middleware.registry;

public class AppRegistryException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppRegistryException(String message) {
        super(message);
    }
}
