/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.dbp.core.api;

import java.util.Map;

public interface DBPAPIMapper<T> {
    Map<Class<? extends T>, Class<? extends T>> getAPIMappings();
}
