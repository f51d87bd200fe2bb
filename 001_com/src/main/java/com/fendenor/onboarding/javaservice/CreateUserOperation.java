/*
 * Forwards the create-user request to OnBoardingApplicationResource, taken from the static factory
 * shortcut, and returns its answer unchanged.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;

/**
 * Java Service Operation to create a user.
 *
 * */

public class CreateUserOperation implements JavaService2 {

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		OnBoardingApplicationResource onboardingApplicationResource = DBPAPIAbstractFactoryImpl
				.getResource(OnBoardingApplicationResource.class);

		// No error handling or status params are added here, so an exception from the factory
		// lookup or from createUser reaches the framework as thrown.
		return onboardingApplicationResource.createUser(methodID, inputArray, request, response);
	}

}
