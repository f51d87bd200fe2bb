/*
 * Declares the co-applicant operations: create a party, create co-applicants, update personal
 * info, read, and delete. Return types differ: creation returns raw JSONObject values, the
 * personal-info update returns a String, and reads and deletes return a Result.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import org.json.JSONObject;

public interface CoApplicantResource extends Resource {

	/**
	 * Declared to throw any Exception, so callers must handle checked failures of every kind.
	 */
	JSONObject createCoApplicantParty(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception;

	/**
	 * Returns a String rather than a Result, and reports failures through OnBoardingException.
	 */
	String updateCoApplicantPersonalInfo(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException;

	JSONObject createCoApplicants(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse dcResponse) throws Exception;

	/**
	 * The only operation here that declares no checked exception.
	 */
	Result getCoApplicantsInfoData(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	/**
	 * Deletion can fail with OnBoardingException, which callers must catch or rethrow.
	 */
	Result deleteCoApplicantInfo(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException;

}
