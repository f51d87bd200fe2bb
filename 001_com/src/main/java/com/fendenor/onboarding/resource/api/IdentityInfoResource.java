/*
 * Declares the identity info step: update identity information, and read its data back, both
 * returning a Result with no checked exceptions.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface IdentityInfoResource extends Resource {

	/**
	 * Takes the data to update from the request and input array; the read method has the same
	 * parameter shape.
	 */
	Result updateIdentityInfo(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result getIdentityInfoData(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response);

}
