/*
 * Fetches the Spotlight configuration by getting the workflow resource from the resource factory
 * and returning whatever its fetchSpotlightConfiguration call returns, with all four arguments
 * passed through.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.WorkflowResource;

/**
 * This JAVA service fetches the Spotlight configuration through the workflow resource
 *
 */
public class FetchSpotlightConfiguration implements JavaService2{

	@Override
	public Object invoke(String methodID, Object[] array, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		
		WorkflowResource workflowResource = (WorkflowResource) DBPAPIAbstractFactoryImpl.getResource(
				WorkflowResource.class);

		// There is no try block here, so any exception from the lookup or the call propagates to
		// the caller of invoke.
		return workflowResource.fetchSpotlightConfiguration(methodID, array, request, response);
		
	}

}
