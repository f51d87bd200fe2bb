/*
 * Fetches an application's metadata by delegating to the onboarding application resource's
 * getApplicationMeta and returning its Result. Any exception from the lookup or the call is mapped
 * onto the Result as ERR_75604 and logged with the exception text and its top stack frame.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Webservice for fetching the application meta details
 *
 */
public class GetApplication implements JavaService2 {
	private static final Logger logger = LogManager.getLogger(GetApplication.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest dcrequest,
			DataControllerResponse dcresponse) throws Exception {

		Result result = new Result();
		try {
			OnBoardingApplicationResource onBoardingApplicationResource = (OnBoardingApplicationResource) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(ResourceFactory.class)
					.getResource(OnBoardingApplicationResource.class);
			// If this call throws, result stays the empty Result created above and receives the
			// error code.
			result = onBoardingApplicationResource.getApplicationMeta(methodID, inputArray, dcrequest, dcresponse);
		} catch (Exception exception) {
			String errorMsg = "Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			// Every exception type, including onboarding-specific ones, becomes ERR_75604 here;
			// the original error survives only in the log.
			result = ErrorCodeEnum.ERR_75604.updateResultObject(result);
			logger.error("Error in Get Application " + errorMsg);
		}
		return result;

	}
}
