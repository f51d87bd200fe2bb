/*
 * Service entry point that obtains WorkflowResource from the platform ResourceFactory on every
 * call and returns what upgradeSMEDigitalProfile yields for the unchanged service arguments.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.WorkflowResource;

/**
 * Delegates to WorkflowResource.upgradeSMEDigitalProfile, which links the application's accounts to the profile.
 */
public class UpgradeSMEDigitalProfileOperation implements JavaService2 {

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		// Exceptions are not caught, so any failure in the lookup or the upgrade is thrown to the
		// platform rather than turned into ERR_71000.
		WorkflowResource workflowResource = (WorkflowResource) DBPAPIAbstractFactoryImpl.getInstance()
				.getFactoryInstance(ResourceFactory.class).getResource(WorkflowResource.class);
		return workflowResource.upgradeSMEDigitalProfile(methodId, inputArray, request, response);
	}
}
