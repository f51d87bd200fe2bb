/*
 * Fetches external account details for identity verification through the identity verification
 * resource. A successful result is stamped with opstatus 0 and HTTP 200. The module's own
 * OnBoardingException writes its error onto the result, and any other exception is logged and
 * mapped to ERR_75609.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.IdentityVerificationResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IdentityVerificationOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(IdentityVerificationOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {

			IdentityVerificationResource iavResource = DBPAPIAbstractFactoryImpl
					.getResource(IdentityVerificationResource.class);

			// If getExternalAccountDetails throws, the two status parameters below are never
			// added, leaving the catch branches to shape the response.
			result = iavResource.getExternalAccountDetails(methodID, inputArray, request, response);
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			logger.error("Error occured in Plaid:" + exception.toString());
			result = ErrorCodeEnum.ERR_75609.updateResultObject(result);
		}
		return result;
	}

}
