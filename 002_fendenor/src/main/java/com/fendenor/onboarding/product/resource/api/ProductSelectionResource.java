/*
 * Declares the product selection operations, updating and reading it, each taking the method ID,
 * input array and middleware request and response and returning a Result.
 */
package com.fendenor.onboarding.product.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface ProductSelectionResource extends Resource {

	//Updation
	Result updateProductSelection(String methodID, Object[] inputArray,
			DataControllerRequest dcRequest, DataControllerResponse response);

	Result getProductSelection(String methodID, Object[] inputArray,
			DataControllerRequest dcRequest, DataControllerResponse response);
}
