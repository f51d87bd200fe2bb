/*
 * Checks an MFA one-time password by delegating to MessagingResource.verifyMFAOtp, obtained
 * through the ResourceFactory instance, and returns that Result as is. Exceptions are not caught
 * here and no opstatus or HTTP code is added, so the caller sees exactly what the resource
 * produces.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.resource.api.MessagingResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VerifyMFAOtp implements JavaService2 {
	private static final Logger logger = LogManager.getLogger(VerifyMFAOtp.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		// This empty Result is replaced by the resource's return value before it is used.
		Result result = new Result();
		MessagingResource messagingResource = (MessagingResource) DBPAPIAbstractFactoryImpl.getInstance()
				.getFactoryInstance(ResourceFactory.class).getResource(MessagingResource.class);
		result = messagingResource.verifyMFAOtp(methodID, inputArray, request, response);
		return result;
	}

}
