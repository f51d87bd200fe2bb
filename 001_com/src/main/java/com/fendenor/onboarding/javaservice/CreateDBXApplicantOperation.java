/*
 * Each call looks up the onboarding application resource, converts its JSON answer into a platform
 * Result and marks that Result as a success. Failures become error Results instead of thrown
 * exceptions.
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
import com.fendenor.onboarding.utils.CommonUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Delegates to OnBoardingApplicationResource.createDBXApplicant and answers the created prospect's ids.
 */
public class CreateDBXApplicantOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(CreateDBXApplicantOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		try {
			OnBoardingApplicationResource onBoardingApplicationResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(ResourceFactory.class))
					.getResource(OnBoardingApplicationResource.class);
			// The resource answers a JSONObject, which CommonUtils converts into a Result before
			// the success parameters are added.
			return CommonUtils.withSuccessParams(CommonUtils.getResultObjectFromJSONObject(
					onBoardingApplicationResource.createDBXApplicant(methodID, inputArray, request, response)));
		} catch (OnBoardingException exception) {
			// An OnBoardingException is caught first and builds its own result, so it is not
			// logged and does not fall through to ERR_75300.
			return CommonUtils.withErrorParams(exception.constructResultObject());
		} catch (Exception exception) {
			// Any other exception is logged by its toString only and answered with the generic
			// ERR_75300 result.
			logger.error("Error in CreateDBXApplicantOperation : " + exception.toString());
			return CommonUtils.withErrorParams(ErrorCodeEnum.ERR_75300.constructResultObject());
		}
	}
}
