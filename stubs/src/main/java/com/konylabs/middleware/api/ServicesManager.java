/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.konylabs.middleware.api;

import com.konylabs.middleware.ehcache.ResultCache;

public interface ServicesManager {
    ResultCache getResultCache();

    IdentityHandler getIdentityHandler();

    OperationData getOperationData();
}
