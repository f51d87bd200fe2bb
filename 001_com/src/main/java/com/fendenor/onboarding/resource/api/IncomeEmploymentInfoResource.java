/*
 * Declares the income and employment step: update that information and read it back. Both take the
 * method ID, input array, request and response and return a Result.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface IncomeEmploymentInfoResource extends Resource {

	/**
	 * No checked exceptions are declared, so errors must be reported in the Result or as unchecked
	 * exceptions.
	 */
	Result updateIncomeEmploymentInfo(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result getIncomeEmploymentInfo(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

}
