/*
 * Fetches company information through CompanyInfoResource, obtained from the ResourceFactory
 * instance, and returns the resource's Result. No opstatus or HTTP code is added on success. Any
 * exception is caught, mapped to ERR_73200 and logged with its first stack frame.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.resource.api.CompanyInfoResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class getCompanyInfoOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(getCompanyInfoOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			CompanyInfoResource companyInfoResource = (CompanyInfoResource) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class).getResource(CompanyInfoResource.class);
			result = companyInfoResource.getCompanyInfo(methodID, inputArray, request, response);
		} catch (Exception exception) {
			// When getCompanyInfo throws, result is still the empty Result from the start, so only
			// the error details are written to it.
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
			logger.error("Error in Create Application, Error : " + exception.toString() + "..."
					+ exception.getStackTrace()[0].toString());
		}
		return result;
	}
}
