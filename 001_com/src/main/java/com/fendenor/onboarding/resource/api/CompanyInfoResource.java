/*
 * Declares the company operations: update and read the company address, create a company profile,
 * and read company info. All four share the same parameter list and return a Result.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface CompanyInfoResource extends Resource {

	Result updateCompanyAddress(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result getCompanyAddress(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	/**
	 * Like the other methods here, declares no checked exceptions, so implementations must report
	 * errors inside the Result or throw unchecked exceptions.
	 */
	Result createCompanyProfile(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result getCompanyInfo(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);
}
