/*
 * Completes an SME onboarding application through
 * OnBoardingApplicationResource.completeSMEOnboardingApplication, with the same guard and error
 * handling as the retail variant. A blank or absent ApplicationId request parameter raises
 * ERR_73007 before the resource runs. An OnBoardingException contributes its code and an
 * "Exception " param. Other exceptions map to ERR_78012 with a "Complete Exception" param holding
 * the message and first stack frame.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompleteSMEOnboardingApplication implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(CompleteSMEOnboardingApplication.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			OnBoardingApplicationResource onBoardingApplicationResource = (OnBoardingApplicationResource) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(ResourceFactory.class)
					.getResource(OnBoardingApplicationResource.class);
			// The id is only checked for presence here; the resource reads it again from the
			// request.
			if (StringUtils.isBlank(request.getParameter("ApplicationId")))
				throw new OnBoardingException(ErrorCodeEnum.ERR_73007);
			result = onBoardingApplicationResource.completeSMEOnboardingApplication(request);
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
			result.addParam("Exception ", onBoardingException.toString());
		} catch (Exception exception) {
			// The first stack frame pins the failure location; the log text says "Complete
			// Application" for this SME path as well.
			String errorMsg = "Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			result = ErrorCodeEnum.ERR_78012.updateResultObject(result);
			logger.error("Error in Complete Application " + errorMsg);
			result.addParam("Complete Exception", errorMsg);
		}
		return result;
	}
}
