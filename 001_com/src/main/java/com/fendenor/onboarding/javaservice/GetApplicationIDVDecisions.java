/*
 * Fetches the IDV decisions of an application by getting the IDV resource through the resource
 * factory instance and returning the result of its getIDVDecisions call, with the arguments passed
 * through. There is no error handling here, so exceptions propagate to the caller of invoke.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.IDVResource;

/**
 * 
 * Webservice for fetching the IDV decisions
 *
 */
public class GetApplicationIDVDecisions implements JavaService2 {

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		IDVResource idvResource = (IDVResource) DBPAPIAbstractFactoryImpl.getInstance()
				.getFactoryInstance(ResourceFactory.class).getResource(IDVResource.class);
		return idvResource.getIDVDecisions(methodID, inputArray, request, response);
	}
}
