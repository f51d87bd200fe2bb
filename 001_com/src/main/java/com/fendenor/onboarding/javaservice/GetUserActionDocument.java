/*
 * Retrieves a user action document through the user actions resource, which is fetched from the
 * platform's resource factory on every call. The result is returned exactly as the resource built
 * it. No opstatus or HTTP status is added on the success path.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.UserActionsResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Delegates to UserActionsResource.getUserActionsDocument; the resource's own error is returned, any other
 * exception becomes ERR_71000.
 */
public class GetUserActionDocument implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(GetUserActionDocument.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();

		try {
			UserActionsResource userActionResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class)).getResource(UserActionsResource.class);
			result = userActionResource.getUserActionsDocument(methodID, inputArray, request, response);
		} catch (OnBoardingException onBoardingException) {
			// Java requires this subtype catch to come before the general Exception branch. The
			// exception's updateResultObject fills in the Result, which is still empty because the
			// resource call did not return.
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in GetUserAction Document : " + exception.toString();
			logger.error(errorMsg);

			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}

}
