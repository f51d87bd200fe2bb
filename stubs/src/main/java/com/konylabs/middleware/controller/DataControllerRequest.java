/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.konylabs.middleware.controller;

import java.util.Iterator;
import java.util.Map;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.registry.AppRegistryException;

public interface DataControllerRequest {
    String getParameter(String name);

    Iterator<String> getParameterNames();

    void addRequestParam_(String name, String value);

    boolean containsKeyInRequest(String name);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    String getHeader(String name);

    Map<String, Object> getHeaderMap();

    String getRemoteAddr();

    ServicesManager getServicesManager() throws AppRegistryException;

    Session getSession();
}
