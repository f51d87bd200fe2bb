/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.konylabs.middleware.controller;

import java.util.Map;

public interface DataControllerResponse {
    Map<String, String> getHeaders();

    void setAttribute(String name, Object value);

    void setStatusCode(int statusCode);
}
