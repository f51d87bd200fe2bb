/*
 * Service entry point that checks a session for an onboarding application. It rejects requests
 * without an Application_id; otherwise it resolves OnBoardingApplicationResource through the
 * platform ResourceFactory and reports its verifyJmSession answer as the isValidSession parameter.
 * Both outcomes go through the CommonUtils success or error helpers, and any Exception is logged
 * and returned as ERR_71000.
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
import com.fendenor.onboarding.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Delegates to OnBoardingApplicationResource.verifyJmSession for the request's Application_id.
 */
public class VerifyJmSessionOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(VerifyJmSessionOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			// A null, empty or whitespace-only Application_id, for example "  ", stops here with
			// ERR_73007 before any resource lookup.
			if (StringUtils.isBlank(request.getParameter("Application_id"))) {
				return CommonUtils.withErrorParams(ErrorCodeEnum.ERR_73007.updateResultObject(result));
			}
			OnBoardingApplicationResource onBoardingApplicationResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(ResourceFactory.class))
					.getResource(OnBoardingApplicationResource.class);
			// String.valueOf turns the verifyJmSession return value into text, so a boolean false
			// is sent as "false" rather than being omitted.
			result.addParam("isValidSession",
					String.valueOf(onBoardingApplicationResource.verifyJmSession(methodID, inputArray, request, response)));
			return CommonUtils.withSuccessParams(result);
		} catch (Exception exception) {
			logger.error("Error in VerifyJmSessionOperation : " + exception.toString());
			return CommonUtils.withErrorParams(ErrorCodeEnum.ERR_71000.updateResultObject(result));
		}
	}
}
