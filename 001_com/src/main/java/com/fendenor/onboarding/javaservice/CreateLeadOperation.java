/*
 * Passes the create-lead request straight to LeadResource and returns its answer unchanged; with
 * no error handling here, any exception from the lookup or createLead propagates to the framework.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.LeadResource;

public class CreateLeadOperation implements JavaService2 {

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		LeadResource leadResource = DBPAPIAbstractFactoryImpl.getResource(LeadResource.class);
		return leadResource.createLead(methodId, inputArray, request, response);
	}

}
