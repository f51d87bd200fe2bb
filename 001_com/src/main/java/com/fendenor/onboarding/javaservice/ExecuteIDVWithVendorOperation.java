/*
 * Runs identity verification through IDVResource.executeIDV and returns the Result it produces
 * without change.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.resource.api.IDVResource;

public class ExecuteIDVWithVendorOperation implements JavaService2 {

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		// The resource is taken from the ResourceFactory instance and cast; no exception is
		// caught, so lookup or verification failures propagate to the framework instead of
		// becoming an error Result.
		IDVResource idvResource = (IDVResource) (DBPAPIAbstractFactoryImpl.getInstance())
				.getFactoryInstance(ResourceFactory.class).getResource(IDVResource.class);
		Result updateResponse = idvResource.executeIDV(methodID, inputArray, request, response);
		return updateResponse;
	}

}
