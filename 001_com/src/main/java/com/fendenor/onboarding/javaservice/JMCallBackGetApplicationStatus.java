/*
 * Answers a callback asking for an application's status by getting the workflow resource and
 * reading a status string for the request. The status is returned as the Status parameter with
 * opstatus 0 and HTTP 200. An OnBoardingException fills the result with its own error. Anything
 * else is logged with its first stack frame and mapped to ERR_71000.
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
import com.fendenor.onboarding.resource.api.WorkflowResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JMCallBackGetApplicationStatus implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(JMCallBackGetApplicationStatus.class);

	/**
	 * Only OnBoardingException is declared, and the body catches every Exception from the try
	 * block itself.
	 */
	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException {
		Result result = new Result();

		try {

			WorkflowResource jmCallBackActionResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class)).getResource(WorkflowResource.class);
			// The resource works from the request alone, not the input array.
			String status = jmCallBackActionResource.getApplicationStatus(request);

			result.addParam("Status", status);
			// Status markers are set only after a status was obtained, so failures are reported
			// solely through the catch branches.
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);

			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}

		return result;
	}

}
