/*
 * Filters events for PAM by delegating to the onboarding application resource's
 * filterEventsForRhPam and returning its Result. If the lookup or the call throws, the returned
 * Result instead carries HTTP status 400 and a "Fail" param holding the exception's localized
 * message.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;

/**
 * 
 * Webservice for filtering the events for PAM
 *
 */
public class FilterEventsForPAMOperation implements JavaService2{
	
	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		Result result = new Result();
		try {
			OnBoardingApplicationResource onboardingResource = (OnBoardingApplicationResource) DBPAPIAbstractFactoryImpl
					.getResource(OnBoardingApplicationResource.class);
			result = onboardingResource.filterEventsForRhPam(methodId, inputArray, request, response);
		} catch (Exception e) {

			// Every exception, whatever its cause, is reported as 400 here, and no opstatus is
			// set.
			result.addHttpStatusCodeParam(400);
			result.addStringParam("Fail", "Exception " + e.getLocalizedMessage());
		}

		return result;
	}
}
