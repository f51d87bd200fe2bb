/*
 * Updates the company address of an onboarding application by delegating to
 * CompanyInfoResource.updateCompanyAddress and returning its Result. On any exception the Result
 * created up front is marked with ERR_73200, and the message plus the first stack frame are
 * logged.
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

/*
 * Update Company Address of the Onboarding Application
 */

public class UpdateCompanyAddressOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(UpdateCompanyAddressOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		// Created before the try so the catch has a Result to mark if the lookup or update throws.
		Result result = new Result();
		try {
			CompanyInfoResource companyInfoResource = (CompanyInfoResource) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class).getResource(CompanyInfoResource.class);
			result = companyInfoResource.updateCompanyAddress(methodID, inputArray, request, response);
		} catch (Exception e) {
			// Marks the initial empty Result, so no partial data from the resource is returned
			// with the error.
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
			logger.error("Error in Create Application, Error : " + e.toString() + "..."
					+ e.getStackTrace()[0].toString());
		}
		return result;
	}

}
