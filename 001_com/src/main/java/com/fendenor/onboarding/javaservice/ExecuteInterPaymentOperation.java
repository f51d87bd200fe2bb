/*
 * Passes the request to WorkflowResource.executeInterPaymentInstruction, found through the static
 * factory shortcut, and returns its answer unchanged.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.WorkflowResource;

public class ExecuteInterPaymentOperation implements JavaService2 {

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		WorkflowResource workflowResource = DBPAPIAbstractFactoryImpl.getResource(WorkflowResource.class);
		// Nothing is caught here, so an exception from the lookup or the payment call reaches the
		// framework as thrown.
		return workflowResource.executeInterPaymentInstruction(methodID, inputArray, request, response);
	}

}
