/*
 * Serves a payment-details update by handing the whole request to FundingApplicationResource and
 * turning the outcome into a Result. On success, opstatus 0 and HTTP 200 are added to the returned
 * Result. An OnBoardingException writes its own error into the Result, and any other exception is
 * logged and mapped to ERR_71000.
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

public class UpdatePaymentDetailsOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(UpdatePaymentDetailsOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			FundingApplicationResource fundingApplicationResource = (FundingApplicationResource) DBPAPIAbstractFactoryImpl
					.getResource(FundingApplicationResource.class);
			result = fundingApplicationResource.updatePaymentDetails(methodID, inputArray, request, response);
			// These lines are reached only if updatePaymentDetails returns without throwing. The
			// params go onto the Result returned by the resource, not onto the empty one created
			// above.
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
		} catch (OnBoardingException onboardingException) {
			result = onboardingException.updateResultObject(result);
		} catch (Exception exception) {
			logger.error("Error occured in updatePaymentDetails:" + exception.toString());
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}
}
