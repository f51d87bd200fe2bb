/*
 * Looks up WorkflowResource through the factory's static getResource and returns whatever
 * updateApplicationStatus produces. There is no error handling here, so any exception goes to the
 * caller.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.WorkflowResource;

public class UpdateAppStatusOperation implements JavaService2 {

	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		WorkflowResource workflowResource = (WorkflowResource) DBPAPIAbstractFactoryImpl
		.getResource(WorkflowResource.class);
		return workflowResource.updateApplicationStatus(methodID, inputArray, request, response);
	}
	
}
