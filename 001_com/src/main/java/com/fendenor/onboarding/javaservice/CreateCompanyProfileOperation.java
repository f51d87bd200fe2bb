/*
 * The resource is looked up from the platform factory on every call and receives the method id,
 * inputs, request and response unchanged. Its Result goes back to the caller as is.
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

/**
 * Delegates to CompanyInfoResource.createCompanyProfile and turns any exception into ERR_71000.
 */
public class CreateCompanyProfileOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(CreateCompanyProfileOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		// Starts empty so the catch block has an object to write the error into; when the resource
		// call throws, this empty Result is the one that gets updated.
		Result result = new Result();
		try {
			CompanyInfoResource companyInfoResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class)).getResource(CompanyInfoResource.class);
			result = companyInfoResource.createCompanyProfile(methodID, inputArray, request, response);
		} catch (Exception exception) {
			// Only the exception's toString is logged, without the stack trace.
			logger.error("Error in CreateCompanyProfileOperation : " + exception.toString());
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}
}
