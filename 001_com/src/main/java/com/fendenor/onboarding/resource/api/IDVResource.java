/*
 * Declares three IDV operations that read decisions, execute IDV and verify responses. Each
 * returns a Result and declares no checked exceptions.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface IDVResource extends Resource {

	Result getIDVDecisions(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response);

	/**
	 * Execution and verification take dcRequest and dcResponse, matching the rest of the resource
	 * interfaces.
	 */
	Result executeIDV(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result verifyIDVResponses(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

}
