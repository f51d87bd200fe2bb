/*
 * Fetches an application's details by getting the onboarding application resource and returning
 * whatever its getApplication call returns, with all four arguments passed through. No exception
 * is caught here, so any failure in the lookup or the call propagates out of invoke to the caller.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;

/**
 * 
 * Webservice for fetching the details of an application
 *
 */
public class GetApplicationDetails implements JavaService2 {

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest dcrequest,
			DataControllerResponse dcresponse) throws Exception {
		OnBoardingApplicationResource onboardingResource = (OnBoardingApplicationResource) DBPAPIAbstractFactoryImpl
				.getResource(OnBoardingApplicationResource.class);
		return onboardingResource.getApplication(methodID, inputArray, dcrequest, dcresponse);

	}
}
