/*
 * Answers a funding-type request by handing the call to the funding application resource, which is
 * looked up from the platform factory. A successful result is tagged with opstatus 0 and HTTP 200.
 * When the module's own OnBoardingException is thrown, it writes its error into the result. Any
 * other exception is logged and mapped to ERR_75605.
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

public class GetFundingTypeOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(GetFundingTypeOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			FundingApplicationResource fundingApplicationResource = DBPAPIAbstractFactoryImpl
					.getResource(FundingApplicationResource.class);

			result = fundingApplicationResource.getFundingType(methodID, inputArray, request, response);
			// The success markers are added only after the resource returns. If getFundingType
			// throws, they are never set and the catch branches alone shape the response.
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			logger.error("Error occured in GetFundingTypeOperation:" + exception.toString());
			result = ErrorCodeEnum.ERR_75605.updateResultObject(result);
		}
		return result;
	}

}
