/*
 * Passes the whole call to WorkflowResource.checkAccountsFulfillment, obtained from the platform
 * factory, and returns its result unchanged; nothing is validated or caught here, so exceptions
 * reach the caller.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.WorkflowResource;

public class CheckAccountsFulfillment implements JavaService2 {

    @Override
    public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
            DataControllerResponse response) throws Exception {
        WorkflowResource workflowResource = DBPAPIAbstractFactoryImpl.getResource(WorkflowResource.class);
        return workflowResource.checkAccountsFulfillment(methodId, inputArray, request, response);
    }
}
