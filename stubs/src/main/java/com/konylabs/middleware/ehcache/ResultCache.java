/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.konylabs.middleware.ehcache;

public interface ResultCache {
    void insertIntoCache(String key, Object value, int ttlSeconds);

    Object retrieveFromCache(String key);
}
