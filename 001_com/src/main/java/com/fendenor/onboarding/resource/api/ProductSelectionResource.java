/*
 * Declares the product selection operations for both a flat selection and a hierarchy, each with
 * an update and a read that return a Result. It also declares two simulation helpers that return
 * raw JSONObject values.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.json.JSONObject;

public interface ProductSelectionResource extends Resource {

	Result updateProductSelection(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response);

	Result getProductSelection(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response);

	/**
	 * The hierarchy variants mirror the flat update and read methods with the same parameter list.
	 */
	Result updateProductSelectionHierarchy(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result getProductSelectionHierarchy(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response);

	/**
	 * Takes only the request, with no method ID, input array or response.
	 */
	JSONObject getProductSimulationDetails(DataControllerRequest dcRequest);

	/**
	 * Takes the customer details and the selected product details as separate JSONObject values,
	 * together with the request.
	 */
	JSONObject createLoanSimulation(DataControllerRequest dcRequest, JSONObject customerDetails,
			JSONObject selectedProductDetails);
}
