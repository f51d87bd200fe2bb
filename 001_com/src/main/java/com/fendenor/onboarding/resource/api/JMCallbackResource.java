/*
 * Declares the callback operations: create a product, update the customer and party details, look
 * up customer and Dbx user IDs, update address and application status, get a JWT token, send an
 * email notification, and submit the application. Most declare a broad Exception, while
 * sendEmailNotification and submitApplication narrow this to OnBoardingException.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import org.json.JSONObject;

public interface JMCallbackResource extends Resource {

	/**
	 * Returns a String, like getCustomerId and getJWTToken, rather than a Result.
	 */
	String createProduct(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception;

	Result customerUpdate(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception;

	String getCustomerId(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception;

	/**
	 * Unlike its neighbours, takes a JSONObject body and a second JSONObject instead of an input
	 * array and response; the request parameter is named hearders.
	 */
	String updateAddressInDbx(String methodID, JSONObject body, DataControllerRequest hearders, JSONObject jsonObject)
			throws Exception;

	/**
	 * Returns the Dbx user ID data as a JSONObject.
	 */
	JSONObject getDbxUserId(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception;

	Result updateDbxApplicationStatus(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception;

	Result updatePartyDetails(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception;

	/**
	 * Takes no arguments, so the answer cannot depend on the request;
	 * OnBoardingApplicationResource has a version that takes the request.
	 */
	boolean isPartyMSEnabled();

	String getJWTToken(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception;

	/**
	 * Returns a String result and declares only OnBoardingException.
	 */
	String sendEmailNotification(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException;

	Result submitApplication(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException;

}
