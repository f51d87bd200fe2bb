/* Stand-in for the middleware host's API (the real host cannot be had): the service, object and operation being run */
package com.konylabs.middleware.api;

public interface OperationData {
    String getServiceId();

    String getObjectId();

    String getOperationId();
}
