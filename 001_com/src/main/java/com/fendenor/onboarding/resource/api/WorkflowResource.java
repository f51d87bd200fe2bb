/*
 * Declares the onboarding workflow resource as 28 operations. Most use the middleware service
 * signature of method id, input array, request and response. The rest take a JSONObject payload,
 * the request alone, or a customer id and service key.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import org.json.JSONObject;

public interface WorkflowResource extends Resource {

	/**
	 * Returns a plain boolean decided from the payload and declares no checked exception, so it
	 * can be called as a guard without a try block.
	 */
	boolean isPartyMSEnabled(JSONObject payloadObj);

	Result updateDbxApplicationStatus(JSONObject updateLeadObj) throws Exception;

	/**
	 * This and updateDbxFundingStatus are the only middleware-signature methods that declare
	 * throws Exception, so their callers must handle checked failures; the other methods with that
	 * signature throw no checked exceptions.
	 */
	Result submitApplication(String methodID, Object[] inputArray, DataControllerRequest dcRequest,DataControllerResponse dcResponse) throws Exception;

	String createProduct(JSONObject payloadObj) throws Exception;

	Result customerUpdate(JSONObject inputObj) throws Exception;

	String getCustomerId(JSONObject payloadObj) throws Exception;

	/**
	 * Takes the base payload plus two separate address objects, one suffixed MS and one suffixed
	 * Lead, and returns a String rather than a Result.
	 */
	String updateAddressInDbx(JSONObject payloadObj, JSONObject payloadAddressObjMS, JSONObject payloadAddressObjLead)
			throws Exception;

	/**
	 * Its only input is the request, unlike the payload-based methods around it.
	 */
	String getApplicationStatus(DataControllerRequest dcRequest) throws Exception;

	Result createCustomer(String methodID, Object[] inputArray, DataControllerRequest dcRequest,DataControllerResponse dcResponse);

	Result fetchSpotlightConfiguration(String methodID, Object[] inputArray, DataControllerRequest dcRequest,DataControllerResponse dcResponse);

	Result createAccount(String methodID, Object[] inputArray, DataControllerRequest dcRequest,DataControllerResponse dcResponse);

	Result updateCustomer(String methodID, Object[] inputArray, DataControllerRequest dcRequest,DataControllerResponse dcResponse);

	Result updateDbxFundingStatus(String methodID, Object[] inputArray, DataControllerRequest dcRequest,DataControllerResponse dcResponse)	throws Exception;

	Result executeIntraPaymentInstruction(String methodID, Object[] inputArray, DataControllerRequest dcRequest,DataControllerResponse dcResponse);

	Result executeInterPaymentInstruction(String methodID, Object[] inputArray, DataControllerRequest dcRequest,DataControllerResponse dcResponse);

	Result executeManualPaymentInstruction(String methodID, Object[] inputArray, DataControllerRequest dcRequest,DataControllerResponse dcResponse);

	Result updateWorkflowTimeOut(String methodID, Object[] inputArray, DataControllerRequest dcRequest,DataControllerResponse dcResponse);

	Result createWorkspaceTask(String methodID, Object[] inputArray, DataControllerRequest dcRequest,DataControllerResponse dcResponse);

	Result updateApplicationStatus(String methodID, Object[] inputArray,DataControllerRequest dcRequest, DataControllerResponse dcResponse);

	Result checkAccountsFulfillment(String methodID, Object[] inputArray,DataControllerRequest dcRequest, DataControllerResponse dcResponse);

	Result upgradeDigitalProfile(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);
	
	Result upgradeCoApplicantDigitalProfile(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result createCreditCard(String methodID, Object[] inputArray, DataControllerRequest dcRequest, DataControllerResponse dcResponse);

	Result deleteLead(String methodID, Object[] inputArray, DataControllerRequest dcRequest,DataControllerResponse dcResponse);

	/**
	 * Narrows its failure to OnBoardingException, so callers can pick up the onboarding error code
	 * instead of handling a bare Exception.
	 */
	String getUserNameFromCustomer(String customerId, String serviceKey) throws OnBoardingException;
	
	/**
	 * Returns Object rather than Result, unlike the other middleware-signature methods, so callers
	 * must check or cast the value before using it as a Result.
	 */
	Object createSMECustomer(String methodID, Object[] inputArray, DataControllerRequest dcRequest, DataControllerResponse dcResponse);

	Result createSMEAccount(String methodID, Object[] inputArray, DataControllerRequest dcRequest,	DataControllerResponse dcResponse);

	Result upgradeSMEDigitalProfile(String methodID, Object[] inputArray, DataControllerRequest dcRequest, DataControllerResponse dcResponse);
}
