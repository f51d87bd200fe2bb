/* Stand-in for the middleware host's API (the real host cannot be had): one-shot call of a routed service */
package com.dbp.core.fabric.extn;

import java.util.Map;

import com.dbp.core.error.DBPApplicationException;

public class DBPServiceInvocationWrapper {

    public static String invokeServiceAndGetJSON(String serviceId, String objectId, String operationId,
            Map<String, Object> requestParams, Map<String, Object> requestHeaders, String authToken)
            throws DBPApplicationException {
        return DBPServiceExecutorBuilder.builder().withServiceId(serviceId).withObjectId(objectId)
                .withOperationId(operationId).withRequestParameters(requestParams).withRequestHeaders(requestHeaders)
                .withFabricAuthToken(authToken).build().getResponse();
    }
}
