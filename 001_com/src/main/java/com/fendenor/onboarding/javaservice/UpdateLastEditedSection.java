/*
 * Records the last edited section of an onboarding application by delegating to
 * OnBoardingApplicationResource.updateLastEditedSection. Any exception marks the Result created up
 * front with ERR_75601 and is logged with its message and first stack frame. Opstatus 0 and HTTP
 * 200 are then added whatever the outcome.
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

/*
 * Update Last Edited Section of the Onboarding Application
 */

public class UpdateLastEditedSection implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(UpdateLastEditedSection.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		// Created before the try so the catch has a Result to mark if the lookup or update throws.
		Result result = new Result();
		try {
			OnBoardingApplicationResource onBoardingApplicationResourse = (OnBoardingApplicationResource) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(ResourceFactory.class)
					.getResource(OnBoardingApplicationResource.class);
			result = onBoardingApplicationResourse.updateLastEditedSection(methodID, inputArray, request, response);
		} catch (Exception e) {
			// Marks the initial empty Result, not anything the resource may have returned.
			result = ErrorCodeEnum.ERR_75601.updateResultObject(result);
			logger.error("Error in UpdateLastEditedSection, Error : " + e.toString() + "..."
					+ e.getStackTrace()[0].toString());
		}
		// Added after the try, so a Result carrying ERR_75601 still reports opstatus 0 and HTTP
		// 200; callers must check the error fields instead.
		result.addOpstatusParam(0);
		result.addHttpStatusCodeParam(200);
		return result;
	}

}
