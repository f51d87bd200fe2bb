/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.konylabs.middleware.api.processor.manager;

import com.konylabs.middleware.api.processor.PayloadHandler;

public interface FabricResponseManager {
    PayloadHandler getPayloadHandler();
}
