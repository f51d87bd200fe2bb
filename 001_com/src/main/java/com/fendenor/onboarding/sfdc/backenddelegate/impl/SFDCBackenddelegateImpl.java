/*
 * Sends CRM create and update requests through the DBP service executor and returns the id of the
 * affected record. Each public method picks an operation name, either from OnboardingServices or a
 * literal. Where needed it copies the payload and adds an AccountId or OpportunityId before
 * calling invoke(). invoke() flattens the keys into string parameters, calls the service, logs the
 * raw answer and reads "id" from it. No state is shared between calls.
 */
package com.fendenor.onboarding.sfdc.backenddelegate.impl;

import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.fendenor.onboarding.model.Party;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.sfdc.backenddelegate.api.SFDCBackenddelegate;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Reaches the CRM through the SalesForceAPIs service. Each payload key goes as one request
 * parameter (nested values as JSON text); every method answers the id of the record the CRM
 * created or updated, "" when it gave none.
 */
public class SFDCBackenddelegateImpl implements SFDCBackenddelegate {

	private static final Logger logger = LogManager.getLogger(SFDCBackenddelegateImpl.class);

	@Override
	public String createSalesForceAccount(JSONObject payload) throws DBPApplicationException {
		return invoke(OnboardingServices.SFDC_CREATE_ACCOUNT.getOperationName(), payload);
	}

	@Override
	public String createSalesForceOpportunity(JSONObject payload) throws DBPApplicationException {
		return invoke(OnboardingServices.SFDC_CREATE_OPPORTUNITY.getOperationName(), payload);
	}

	@Override
	public String createSalesForceTask(JSONObject payload) throws DBPApplicationException {
		return invoke(OnboardingServices.SFDC_CREATE_TASK.getOperationName(), payload);
	}

	@Override
	public String updateTaskStatus(JSONObject payload) throws DBPApplicationException, Exception {
		return invoke("updateTaskStatus", payload);
	}

	@Override
	public String updateSalesForceAccount(Party payload) throws DBPApplicationException {
		// org.json's bean constructor builds the JSON from the Party's public getters, so each
		// getter becomes one request parameter.
		return invoke("updateSalesForceAccount", new JSONObject(payload));
	}

	@Override
	public String updateSFDCAccWithLeadAddress(JSONObject payload, String AccountId) throws DBPApplicationException {
		// The payload is copied through its text first, so the caller's object is not changed. An
		// AccountId already in the payload is replaced by the argument.
		return invoke("updateSFDCAccWithLeadAddress", new JSONObject(payload.toString()).put("AccountId", AccountId));
	}

	@Override
	public String updateProductsInOpportunity(JSONObject payload, String AccountId) throws DBPApplicationException {
		// The second argument, whatever its name, is sent as OpportunityId; the same holds for the
		// two methods below.
		return invoke("updateProductsInOpportunity", withOpportunityId(payload, AccountId));
	}

	@Override
	public String updateOpportunityStatus(JSONObject payload, String AccountId) throws DBPApplicationException {
		return invoke("updateOpportunityStatus", withOpportunityId(payload, AccountId));
	}

	@Override
	public String updateOpportunityStage(JSONObject payload, String AccountId) throws DBPApplicationException {
		return invoke("updateOpportunityStage", withOpportunityId(payload, AccountId));
	}

	/**
	 * Callers pass (opportunity id, co-applicant account id, co-applicant type).
	 */
	@Override
	public String updateCoApplicantInOpportunity(String jsonPayloadString, String query, String Auth_token)
			throws DBPApplicationException {
		// A null argument leaves its key out, since org.json's put removes a key given null.
		JSONObject payload = new JSONObject().put("OpportunityId", jsonPayloadString).put("AccountId", query)
				.put("CoApplicantType", Auth_token);
		return invoke(OnboardingServices.SFDC_UPDATE_COAPPLICANT_IN_OPPORTUNITY.getOperationName(), payload);
	}

	private JSONObject withOpportunityId(JSONObject payload, String opportunityId) {
		// The copy via toString and re-parse keeps the caller's payload untouched. An
		// OpportunityId already present is overwritten.
		return new JSONObject(payload.toString()).put("OpportunityId", opportunityId);
	}

	private String invoke(String operationId, JSONObject payload) throws DBPApplicationException {
		Map<String, Object> params = new HashMap<String, Object>();
		for (String key : payload.keySet()) {
			// optString gives "" for a JSON null, so such keys are still sent, with an empty
			// value. Example: {"a": null, "b": 5} sends a="" and b="5".
			params.put(key, payload.optString(key));
		}
		// Every operation is addressed to the service id of the SFDC_CREATE_ACCOUNT constant; only
		// the operation id changes.
		String response = DBPServiceExecutorBuilder.builder()
				.withServiceId(OnboardingServices.SFDC_CREATE_ACCOUNT.getServiceName()).withOperationId(operationId)
				.withRequestParameters(params).build().getResponse();
		logger.debug("SFDC " + operationId + " response " + response);
		// A response that is not JSON object text makes the JSONObject constructor throw
		// JSONException, which is not caught here.
		return new JSONObject(response).optString("id");
	}
}
