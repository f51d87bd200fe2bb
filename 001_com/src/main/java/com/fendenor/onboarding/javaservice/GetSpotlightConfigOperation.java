/*
 * Returns the spotlight configuration by passing the call straight to the workflow resource's
 * fetchSpotlightConfiguration. Nothing is caught or added, so both the result and any exception
 * come directly from that resource.
 */
package com.fendenor.onboarding.javaservice;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.fendenor.onboarding.resource.api.WorkflowResource;

public class GetSpotlightConfigOperation implements JavaService2 {
	
	@Override
	public Object invoke(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		return DBPAPIAbstractFactoryImpl.getResource(WorkflowResource.class).fetchSpotlightConfiguration(methodID,
				inputArray, request, response);
	}
}
