/*
 * Declares two party operations: get references, and create an Infinity prospect. Both return a
 * Result.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface PartyResource extends Resource {

	/**
	 * Only getReferences declares a checked exception (Exception), so callers must handle it;
	 * createInfinityProspect declares none.
	 */
	Result getReferences(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception;

	Result createInfinityProspect(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

}
