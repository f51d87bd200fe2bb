/*
 * Declares the backend operations that create and update accounts, opportunities and tasks in a
 * remote CRM, and report the outcome of updating a task's status. Each one returns a String and
 * signals failure with DBPApplicationException, and account updates take a Party model rather than
 * raw JSON.
 */
package com.fendenor.onboarding.sfdc.backenddelegate.api;

import com.dbp.core.api.BackendDelegate;
import com.dbp.core.error.DBPApplicationException;
import com.fendenor.onboarding.model.Party;

import org.json.JSONObject;

public interface SFDCBackenddelegate extends BackendDelegate {

	String createSalesForceAccount(JSONObject payload) throws DBPApplicationException;

	String createSalesForceOpportunity(JSONObject payload) throws DBPApplicationException;

	String createSalesForceTask(JSONObject payload) throws DBPApplicationException;

	/**
	 * This is the only operation that also declares a plain Exception, so callers must catch more
	 * broadly here.
	 */
	String updateTaskStatus(JSONObject payload) throws DBPApplicationException, Exception;

	/**
	 * Update SFDC Account with latest data
	 * 
	 * @param payload
	 * @return
	 * @throws DBPApplicationException
	 */
	String updateSalesForceAccount(Party payload) throws DBPApplicationException;

	/**
	 * The update operations from here on take the target account id separately from the JSON
	 * payload.
	 */
	String updateSFDCAccWithLeadAddress(JSONObject payload, String AccountId) throws DBPApplicationException;

	String updateProductsInOpportunity(JSONObject payload, String AccountId) throws DBPApplicationException;

	String updateOpportunityStatus(JSONObject payload, String AccountId) throws DBPApplicationException;

	String updateOpportunityStage(JSONObject payload, String AccountId) throws DBPApplicationException;
	
	/**
	 * Takes an already serialized JSON string, a query and an auth token from the caller instead
	 * of a JSONObject.
	 */
	String updateCoApplicantInOpportunity(String jsonPayloadString, String query, String Auth_token)
			throws DBPApplicationException;

}
