package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.WorkflowResource;

public class CreateSMECustomerOperation implements JavaService2 {

	/**
	 * The invoke method of this class is the entry point of this operation.
	 * Therefore, it is mandatory to implement the invoke method
	 * 
	 * @return Set JavaService2 return type as object. This object can have either
	 *         success or failure results and to construct these results we can use
	 *         the ActionStatus, Records, Record, Param and Dataset classes.
	 */

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		// The resource is looked up through the ResourceFactory on every call. Its Result is
		// returned unchanged, and any exception propagates to the framework.
		WorkflowResource workflowResource = (WorkflowResource) (DBPAPIAbstractFactoryImpl.getInstance())
				.getFactoryInstance(ResourceFactory.class).getResource(WorkflowResource.class);
		return workflowResource.createSMECustomer(methodId, inputArray, request, response);
	}

}
