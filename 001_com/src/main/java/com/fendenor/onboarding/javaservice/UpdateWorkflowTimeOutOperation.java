/*
 * Forwards the request to WorkflowResource.updateWorkflowTimeOut and returns its result as is.
 * Nothing is caught or added here, so the status params and any thrown exception come straight
 * from the resource call.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.WorkflowResource;

public class UpdateWorkflowTimeOutOperation implements JavaService2 {

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		WorkflowResource workflowResource = (WorkflowResource) DBPAPIAbstractFactoryImpl
				.getResource(WorkflowResource.class);
		return workflowResource.updateWorkflowTimeOut(methodID, inputArray, request, response);
	}
}
