/*
 * Declares four account and event-routing operations. Each returns a Result from the method ID,
 * input array, request and response, and none declares a checked exception.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface EventResource extends Resource {

	Result createSalesForceAccount(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	/**
	 * The two routing methods share one signature shape and differ only in name, so each
	 * implementation decides which events it handles.
	 */
	Result routeSalesForceEvents(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result updateSalesForceAccount(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result routeODMSEvents(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

}
