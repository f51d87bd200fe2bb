/*
 * Forwards the request to EventResource.updateSalesForceAccount and returns whatever that call
 * gives back, unchanged. No exception handling or status params are added here, so errors and the
 * shape of the response come entirely from the resource.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.EventResource;

public class UpdateSalesForceAccountOperation implements JavaService2 {

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		EventResource eventResource = (EventResource) DBPAPIAbstractFactoryImpl.getResource(EventResource.class);
		return eventResource.updateSalesForceAccount(methodId, inputArray, request, response);
	}
}
