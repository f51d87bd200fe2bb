/*
 * Declares the core application lifecycle: create, update, read, resume, abandon, complete and
 * submit an application, read its status, decision and metadata, and track process status and the
 * last edited section. It also declares helpers that return raw JSON or DTOs, such as user data,
 * personal info, party lookup and ODMS history, for use by other code. The methods use three
 * shapes: endpoint-style methods take the method ID, input array, request and response and return
 * a Result; lifecycle methods take only the request; and lookup helpers take plain strings or
 * JSON.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.dbp.core.error.DBPApplicationException;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.dto.PartyDTO;
import com.fendenor.onboarding.dto.PersonalInfoDTO;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface OnBoardingApplicationResource extends Resource {

	/**
	 * Declares both OnBoardingException and Exception, so callers effectively must handle any
	 * exception.
	 */
	JSONObject createDBXApplicant(String methodId, Object[] parameters, DataControllerRequest requst,
			DataControllerResponse response) throws OnBoardingException, Exception;

	/**
	 * Takes only strings, with no request, so everything it needs, including the headers, must be
	 * passed in.
	 */
	JSONObject getDBXUserData(String dbxId, String deleteEndpoint, String headers);

	/**
	 * Unlike the JMCallbackResource version, this one takes the request and may throw.
	 */
	public boolean isPartyMSEnabled(DataControllerRequest dcRequest) throws Exception;

	public PersonalInfoDTO getPersonalInfo(String methodID, String loanApplicationId, DataControllerRequest request)
			throws OnBoardingException;

	/**
	 * Returns a plain boolean, not a Result, and declares no checked exception.
	 */
	boolean verifyJmSession(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	JSONObject submitApplication(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException;

	/**
	 * Beyond the usual four arguments, takes two challenge strings, prChallenge1 and prChallenge2.
	 */
	JSONObject updateIDVDecisions(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse, String prChallenge1, String prChallenge2) throws OnBoardingException;

	/**
	 * These lifecycle methods read everything they need from the request alone.
	 */
	Result resumeApplication(DataControllerRequest dcRequest) throws OnBoardingException, Exception;

	Result abandonApplication(DataControllerRequest dcRequest) throws Exception;

	Result completeOnboardingApplication(DataControllerRequest dcRequest) throws Exception;

	/**
	 * Returns a PartyDTO for the given party ID instead of a Result.
	 */
	public PartyDTO getPartyById(String partyId, DataControllerRequest request) throws Exception;

	public JSONObject getApplicationStatus(DataControllerRequest dcRequest) throws OnBoardingException, Exception;

	Result createApplication(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException, Exception;

	/**
	 * The request parameter is named dcRequest1. Declares JSON and DBP application exceptions as
	 * well as the general ones.
	 */
	Result updateApplication(String methodID, Object[] inputArray, DataControllerRequest dcRequest1,
			DataControllerResponse dcResponse) throws OnBoardingException, JSONException, DBPApplicationException, Exception;

	JSONObject getApplicationDecision(DataControllerRequest dcRequest) throws OnBoardingException;

	/**
	 * Takes an application JSONObject directly and returns a JSONObject, so it works without a
	 * request.
	 */
	public JSONObject getApplicationData(JSONObject applicationJSONObject) throws OnBoardingException;

	Result getApplicationMeta(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result updateLastEditedSection(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result createUser(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result getApplication(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	/**
	 * Declares OnBoardingException and Exception, unlike the plain Result methods around it.
	 */
	public Result filterEventsForRhPam(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException, Exception;

	Result getProcessStatus(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result updateProspectCredential(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException, Exception;

	/**
	 * The three ODMS helpers take entity names, customer IDs and JSON rather than a request, and
	 * return JSON.
	 */
	JSONArray fetchODMSDetails(String entityName, String customerId) throws DBPApplicationException, Exception;

	/**
	 * Declares no checked exception, while the fetch and previous-entry helpers both declare
	 * DBPApplicationException and Exception.
	 */
	JSONObject getEntityItemEntry(String entityName, JSONArray entityJSONArray, String latestVersionItemRefId);

	JSONObject getOdmsPreviousEntry(String versionData, String objectRefNum, String customerId, JSONObject item)
			throws DBPApplicationException, Exception;

	/**
	 * Has the same request-only shape as completeOnboardingApplication.
	 */
	Result completeSMEOnboardingApplication(DataControllerRequest dcRequest) throws Exception;

}
