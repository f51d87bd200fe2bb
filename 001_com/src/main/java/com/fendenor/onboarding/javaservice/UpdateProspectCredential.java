/*
 * Updates a prospect's credentials through OnBoardingApplicationResource, then sends an email
 * through MessagingResource, passing both calls the same method id, inputs, request and response.
 * The return values of both calls are ignored. When both return, the service answers with an empty
 * Result carrying opstatus 0 and HTTP 200; any exception escapes invoke uncaught.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.resource.api.MessagingResource;
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;

public class UpdateProspectCredential implements JavaService2 {

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		OnBoardingApplicationResource onboardingApplicationResource = (OnBoardingApplicationResource) DBPAPIAbstractFactoryImpl
				.getResource(OnBoardingApplicationResource.class);
		onboardingApplicationResource.updateProspectCredential(methodID, inputArray, request, response);
		MessagingResource messagingResource = (MessagingResource) DBPAPIAbstractFactoryImpl.getInstance()
				.getFactoryInstance(ResourceFactory.class).getResource(MessagingResource.class);
		// This runs only after the credential update has returned, so no email goes out if that
		// update throws.
		messagingResource.sendEmail(methodID, inputArray, request, response);
		result.addOpstatusParam(0);
		result.addHttpStatusCodeParam(200);
		return result;
	}
}
