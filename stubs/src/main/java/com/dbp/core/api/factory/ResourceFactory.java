/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.dbp.core.api.factory;

import com.dbp.core.api.Resource;

public interface ResourceFactory {
    <T extends Resource> T getResource(Class<T> type);
}
