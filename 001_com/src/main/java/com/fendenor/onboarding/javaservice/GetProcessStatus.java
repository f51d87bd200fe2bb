/*
 * Looks up the onboarding application resource and returns whatever its getProcessStatus produces
 * for the given arguments. Nothing is caught, so exceptions from the lookup or the call propagate
 * out of invoke.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;

public class GetProcessStatus implements JavaService2 {

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		OnBoardingApplicationResource onboardingApplicationResource = DBPAPIAbstractFactoryImpl
				.getResource(OnBoardingApplicationResource.class);
		return onboardingApplicationResource.getProcessStatus(methodId, inputArray, request, response);
	}

}
