/*
 * Runs a payment by passing the request unchanged to the funding application resource from the
 * resource factory, then reports the outcome as a Result. If the call returns normally, the Result
 * gets opstatus 0 and HTTP status 200. If it throws an OnBoardingException, that exception writes
 * its own error details onto the Result. Any other exception is logged and mapped to ERR_71000.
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

/**
 * This JAVA service is used to execute the payment through the funding application resource
 *
 */
public class ExecutePaymentOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(ExecutePaymentOperation.class);

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse response) throws OnBoardingException {

		Result result = new Result();
		try {
			FundingApplicationResource fundingApplicationResource = (FundingApplicationResource) DBPAPIAbstractFactoryImpl
					.getResource(FundingApplicationResource.class);
			// The resource's return value is not read; success is signalled only by this call
			// returning without an exception.
			fundingApplicationResource.executePayment(methodId, inputArray, dcRequest, response);
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
			return result;
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
			return result;

		} catch (Exception exception) {
			// The log gets only the exception text and its top stack frame, not the full trace.
			String errorMsg = "Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
			return result;
		}
	}
}
