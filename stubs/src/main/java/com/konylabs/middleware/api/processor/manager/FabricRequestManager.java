/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.konylabs.middleware.api.processor.manager;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.processor.HeadersHandler;
import com.konylabs.middleware.api.processor.PayloadHandler;
import com.konylabs.middleware.api.processor.QueryParamsHandler;
import com.konylabs.middleware.api.processor.SessionHandler;

public interface FabricRequestManager {
    PayloadHandler getPayloadHandler();

    QueryParamsHandler getQueryParamsHandler();

    HeadersHandler getHeadersHandler();

    SessionHandler getSessionHandler();

    ServicesManager getServicesManager();
}
