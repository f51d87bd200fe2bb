/*
 * Fetches the selfie decisions of an application by getting the selfie score resource through the
 * resource factory instance and returning the result of its getSelfieDecisions call. The method
 * id, inputs, request and response are passed through unchanged. Exceptions are not caught, so any
 * failure reaches the caller of invoke.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.SelfieScoreResource;

/**
 * 
 * Webservice for fetching the selfie decisions
 *
 */public class GetApplicationSelfieDecisions implements JavaService2 {
	 
	    @Override
	    public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
	                         DataControllerResponse response) throws Exception {
	       SelfieScoreResource selfieResource = (SelfieScoreResource) DBPAPIAbstractFactoryImpl.getInstance()
	            .getFactoryInstance(ResourceFactory.class).getResource(SelfieScoreResource.class);
		return selfieResource.getSelfieDecisions(methodID, inputArray, request, response);
	}
}
