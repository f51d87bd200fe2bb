/*
 * Declares three mortgage composition operations that take the middleware request and return a
 * Result: updating the payment schedule, generating the composition document, and
 * GetMortgageXAIOperation, the only one declaring OnBoardingException, so its callers must handle
 * that checked exception.
 */
package com.fendenor.onboarding.product.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

public interface MortgageCompositionResource extends Resource {

	//Updation
	Result updatePaymentSchedule(String methodID, Object[] inputArray,
								 DataControllerRequest dcRequest, DataControllerResponse response);
	Result generateMortgageCompositionDocument(String methodID, Object[] inputArray,
			DataControllerRequest dcRequest, DataControllerResponse response);
	Result GetMortgageXAIOperation(String methodID, Object[] inputArray,
			DataControllerRequest dcRequest, DataControllerResponse response)
			throws OnBoardingException;
}
