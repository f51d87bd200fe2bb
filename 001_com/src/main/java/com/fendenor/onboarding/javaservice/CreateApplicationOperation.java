/*
 * Creates an application by delegating to OnBoardingApplicationResource.createApplication with the
 * original arguments. An OnBoardingException writes its own error params; any other exception maps
 * to ERR_75601 and is logged with its first stack frame.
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
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateApplicationOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(CreateApplicationOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			OnBoardingApplicationResource onBoardingApplicationResource = (OnBoardingApplicationResource) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(ResourceFactory.class)
					.getResource(OnBoardingApplicationResource.class);
			result = onBoardingApplicationResource.createApplication(methodID, inputArray, request, response);
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			result = ErrorCodeEnum.ERR_75601.updateResultObject(result);
			logger.error("Error in Create Application, Error : " + exception.toString() + "..."
					+ exception.getStackTrace()[0].toString());
		}
		// Added after both the success and error branches, so even an error Result reports
		// opstatus 0 and HTTP 200; callers have to check the error params to detect failure.
		result.addOpstatusParam(0);
		result.addHttpStatusCodeParam(200);
		return result;
	}
}
