/*
 * Verifies IDV responses by passing the request to IDVResource, fetched from the ResourceFactory
 * instance, and returns the resource's Result without changes. No exception is caught here and no
 * status params are added, so both the error handling and the opstatus come from
 * verifyIDVResponses.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.resource.api.IDVResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VerifyIDVResponsesOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(VerifyIDVResponsesOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		IDVResource idvResource = (IDVResource) DBPAPIAbstractFactoryImpl.getInstance()
				.getFactoryInstance(ResourceFactory.class).getResource(IDVResource.class);
		// The Result is returned as produced; nothing in this class inspects it.
		Result updateResponse = idvResource.verifyIDVResponses(methodID, inputArray, request, response);
		return updateResponse;
	}

}
