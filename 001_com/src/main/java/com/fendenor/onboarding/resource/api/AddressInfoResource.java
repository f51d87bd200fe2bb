/*
 * Declares the address step of onboarding: update address information, and read it back as a
 * Result built from the method ID, the input array, the request and the response.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface AddressInfoResource extends Resource {

	/**
	 * Declares no checked exceptions, so failures must come back in the Result or as unchecked
	 * exceptions.
	 */
	Result updateAddressInfo(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response);

	Result getAddressInfoData(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response);

}
