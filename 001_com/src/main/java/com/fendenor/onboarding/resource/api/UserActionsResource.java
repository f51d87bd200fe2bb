/*
 * Declares the user action operations: create, read and update user action data, upload and read
 * user action documents, and create pre-requirements data. Every method returns a Result.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

public interface UserActionsResource extends Resource {

	/**
	 * The create and read methods declare no checked exceptions, while the remaining four declare
	 * OnBoardingException.
	 */
	Result createUserActionsData(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result getUserActions(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result updateUserActionsData(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException;

	/**
	 * Uploading a document can fail with OnBoardingException, which callers must catch or rethrow.
	 */
	Result uploadUserActionsDocument(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException;

	Result createPreRequirementsData(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException;

	/**
	 * Reads a stored document back as a Result and may throw OnBoardingException.
	 */
	Result getUserActionsDocument(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException;
}
