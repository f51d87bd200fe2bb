/* Stand-in for the middleware host's API (the real host cannot be had): builds calls to services the host routes
   (here: to the outside-system stand-ins registered in stubs.Services) */
package com.dbp.core.fabric.extn;

import java.util.HashMap;
import java.util.Map;

import com.dbp.core.error.DBPApplicationException;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.dataobject.JSONToResult;
import com.konylabs.middleware.dataobject.Result;

import stubs.Services;

public class DBPServiceExecutorBuilder {
    private String serviceId;
    private String objectId;
    private String operationId;
    private Map<String, Object> requestParameters;
    private Map<String, Object> requestHeaders;
    private String fabricAuthToken;
    private DataControllerRequest request;

    public static DBPServiceExecutorBuilder builder() {
        return new DBPServiceExecutorBuilder();
    }

    public DBPServiceExecutorBuilder withServiceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public DBPServiceExecutorBuilder withObjectId(String objectId) {
        this.objectId = objectId;
        return this;
    }

    public DBPServiceExecutorBuilder withOperationId(String operationId) {
        this.operationId = operationId;
        return this;
    }

    public DBPServiceExecutorBuilder withRequestParameters(Map<String, Object> requestParameters) {
        this.requestParameters = requestParameters;
        return this;
    }

    public DBPServiceExecutorBuilder withRequestHeaders(Map<String, Object> requestHeaders) {
        this.requestHeaders = requestHeaders;
        return this;
    }

    public DBPServiceExecutorBuilder withFabricAuthToken(String fabricAuthToken) {
        this.fabricAuthToken = fabricAuthToken;
        return this;
    }

    public DBPServiceExecutorBuilder withPassThroughOutput(boolean passThroughOutput) {
        return this;
    }

    public DBPServiceExecutorBuilder withDataControllerRequest(DataControllerRequest request) {
        this.request = request;
        return this;
    }

    public DBPServiceExecutor build() {
        final String service = serviceId, object = objectId, operation = operationId, token = fabricAuthToken;
        final Map<String, Object> params = requestParameters == null ? new HashMap<>() : new HashMap<>(requestParameters);
        final Map<String, Object> headers = requestHeaders == null ? new HashMap<>() : new HashMap<>(requestHeaders);
        final DataControllerRequest context = request;
        return new DBPServiceExecutor() {
            @Override
            public String getResponse() throws DBPApplicationException {
                return Services.call(service, object, operation, params, headers, token, context);
            }

            @Override
            public Result getResult() throws DBPApplicationException {
                return JSONToResult.convert(getResponse());
            }
        };
    }
}
