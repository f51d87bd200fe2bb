/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.konylabs.middleware.common.objectservice;

import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.api.processor.manager.FabricResponseManager;

public interface ObjectServicePostProcessor {
    void execute(FabricRequestManager requestManager, FabricResponseManager responseManager) throws Exception;
}
