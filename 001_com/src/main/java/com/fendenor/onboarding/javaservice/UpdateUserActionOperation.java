/*
 * Updates user action data through UserActionsResource and returns the resource's Result with
 * opstatus 0 and HTTP 200 added. An OnBoardingException writes its own error details into the
 * Result. Any other exception is logged and turned into ERR_79003.
 */
package com.fendenor.onboarding.javaservice;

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

public class UpdateUserActionOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(UpdateUserActionOperation.class);

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		Result result = new Result();
		try {
			UserActionsResource userActionResource = (UserActionsResource) DBPAPIAbstractFactoryImpl
					.getResource(UserActionsResource.class);
			result = userActionResource.updateUserActionsData(methodId, inputArray, request, response);
			// Skipped when updateUserActionsData throws, so a failed call does not carry the
			// success status.
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			logger.error("Error occured in UpdateUserActionOperation:" + exception.toString());
			// When the resource call threw, result is still the empty Result built at the start,
			// so only the error code details end up in it.
			result = ErrorCodeEnum.ERR_79003.updateResultObject(result);
		}

		return result;
	}

}
