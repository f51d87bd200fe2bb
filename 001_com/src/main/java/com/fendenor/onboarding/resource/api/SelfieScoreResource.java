/*
 * Declares the selfie operations: read selfie decisions, update and read score data, and update
 * the score name. Each returns a Result and declares no checked exceptions.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface SelfieScoreResource extends Resource {

	Result getSelfieDecisions(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response);

	Result updateSelfieScoreData(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response);

	Result getSelfieScoreData(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	/**
	 * The name update is kept apart from updateSelfieScoreData, with the same four-argument shape.
	 */
	Result updateSelfieScoreName(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

}
