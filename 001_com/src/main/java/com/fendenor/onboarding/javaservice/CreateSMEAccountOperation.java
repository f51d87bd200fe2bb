package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.resource.api.WorkflowResource;

public class CreateSMEAccountOperation implements JavaService2 {

	/**
	 * The invoke method of this class is the entry point of this operation.
	 * Therefore, it is mandatory to implement the invoke method
	 * 
	 * @return Set JavaService2 return type as object. This object can have either
	 *         success or failure results and to construct these results we can use
	 *         the ActionStatus, Records, Record, Param and Dataset classes.
	 */

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		Result result = new Result();
		// Despite the variable name, this is a WorkflowResource. Its Result replaces the empty one
		// created above and is returned unchanged. Exceptions are not caught here.
		WorkflowResource jmCallBackActionResource = (WorkflowResource) (DBPAPIAbstractFactoryImpl.getInstance())
				.getFactoryInstance(ResourceFactory.class).getResource(WorkflowResource.class);
		result = jmCallBackActionResource.createSMEAccount(methodID, inputArray, request, response);
		return result;
	}
}
