/*
 * Fetches address details by getting the address info resource through the resource factory
 * instance and returning the Result of its getAddressInfoData call. On any exception it logs the
 * exception text and its top stack frame. It then wraps ERR_73400 in an OnBoardingException, which
 * writes its error details onto the current Result.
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
import com.fendenor.onboarding.resource.api.AddressInfoResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Webservice for fetching the address details
 *
 */
public class GetAddressInfoOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(GetAddressInfoOperation.class);

	@Override
    public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			AddressInfoResource addressInfoResource = (AddressInfoResource) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class).getResource(AddressInfoResource.class);
			result = addressInfoResource.getAddressInfoData(methodID, inputArray, request, response);

		} catch (Exception exception) {
			logger.error("Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString());
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73400);
			// If the failure happened before the resource call returned, result is still the fresh
			// empty Result, so the error details are written onto that object.
			result = onBoardingException.updateResultObject(result);
		}
		return result;
	}

}
