/*
 * Updates the funding status by passing the request to
 * FundingApplicationResource.updateFundingStatus, found through the factory's static getResource.
 * On success, opstatus 0 and HTTP 200 are added to the returned Result. An OnBoardingException
 * writes its own error onto the initial empty Result, and any other exception is logged and
 * becomes ERR_75606.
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

/*
 * Update Funding Status
 */

public class UpdateFundingStatusOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(UpdateFundingStatusOperation.class);

	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			FundingApplicationResource fundingApplicationResource = (FundingApplicationResource) DBPAPIAbstractFactoryImpl
					.getResource(FundingApplicationResource.class);

			result = fundingApplicationResource.updateFundingStatus(methodID, inputArray, request, response);
			// Reached only on success; error Results from the catches do not get opstatus or HTTP
			// status here.
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);

		} catch (OnBoardingException onboardingExp) {
			// Works on the empty Result created before the try, not on anything the resource
			// returned.
			result = onboardingExp.updateResultObject(result);
		} catch (Exception e) {
			logger.error("Error occured in UpdateFundingStatusOperation:" + e.toString());
			result = ErrorCodeEnum.ERR_75606.updateResultObject(result);
		}

		return result;
	}

}
