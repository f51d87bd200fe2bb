/*
 * Hands the create-Infinity-prospect request unchanged to PartyResource, taken from the platform's
 * resource factory, and returns whatever that resource yields.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.PartyResource;

/**
 * Operation that creates an Infinity Prospect through the party resource.
 *
 * */
public class CreateInfinityProspectOperation implements JavaService2 {

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		PartyResource partyResource = DBPAPIAbstractFactoryImpl.getResource(PartyResource.class);
		// Nothing is caught here, so exceptions from the lookup or the delegate reach the
		// framework, and no status params are added to the returned object.
		return partyResource.createInfinityProspect(methodID, inputArray, request, response);
	}

}
