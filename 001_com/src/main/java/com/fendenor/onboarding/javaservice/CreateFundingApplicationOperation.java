/*
 * Runs the create-funding-application request through FundingApplicationResource and turns its
 * outcome into a Result the middleware can return. When the delegate returns normally, opstatus 0
 * and HTTP status 200 are added to its Result. An OnBoardingException writes its own error into
 * the Result, and any other exception is logged and answered with ERR_75603.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.FundingApplicationResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateFundingApplicationOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(CreateFundingApplicationOperation.class);

	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request, DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			FundingApplicationResource fundingApplicationResource = DBPAPIAbstractFactoryImpl.getResource(FundingApplicationResource.class);
			// The empty Result built above is replaced by the delegate's, so the two status params
			// below are added to whatever the resource returned.
			result = fundingApplicationResource.createFundingApplication(methodID, inputArray, request, response);
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			// Only the exception's toString is logged here, not its stack trace.
			logger.error("Error occured in CreateFundingApplication:" + exception.toString());
			result = ErrorCodeEnum.ERR_75603.updateResultObject(result);
		}
		return result;
	}
}
