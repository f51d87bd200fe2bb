/*
 * Declares the collateral operations: saving collateral for the session's application, reading its
 * stored collateral section, and fetching a party's collaterals with display descriptions, each
 * mapping the middleware request to a Result.
 */
package com.fendenor.onboarding.product.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface CollateralResource extends Resource {

	//Updation
	Result updateCollateral(String methodID, Object[] inputArray,
			DataControllerRequest dcRequest, DataControllerResponse response);

	Result getCollateralDetails(String methodID, Object[] inputArray,
			DataControllerRequest dcRequest, DataControllerResponse response);

	Result getCollateralData(String methodID, Object[] inputArray,
							 DataControllerRequest dcRequest, DataControllerResponse response);
}
