/*
 * Declares the personal info operations: create and update a prospect profile, and update, read
 * and validate personal info. All five return a Result and declare no checked exceptions.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface PersonalInfoResource extends Resource {

	/**
	 * The array parameter is named Parameter here and in updateProspectProfile, and inputArray
	 * elsewhere.
	 */
	Result createProspectProfile(String methodID, Object[] Parameter, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result updatePersonalInfo(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result getPersonalInfoData(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	/**
	 * Validation returns its outcome in a Result and shares the parameter shape of the other
	 * methods.
	 */
	Result validatePersonalInfoData(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response);

	Result updateProspectProfile(String methodID, Object[] Parameter, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

}
