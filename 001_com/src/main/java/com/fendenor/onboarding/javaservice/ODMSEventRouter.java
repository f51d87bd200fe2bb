/*
 * Hands every call to the EventResource from the factory. It passes the method id, inputs, request
 * and response unchanged to routeODMSEvents and returns its result as is.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.EventResource;

public class ODMSEventRouter implements JavaService2{

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		EventResource eventResource = DBPAPIAbstractFactoryImpl.getResource(EventResource.class);
		return eventResource.routeODMSEvents(methodId, inputArray, request, response);
	}
}
